/*
 * Uploads a local file as one object through the RMI proxy bound under the bucket name. The whole
 * file is read into memory first, in a buffer sized by File.length. The proxy call is the only
 * step whose failure is printed instead of thrown.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.S3ProxyInterface;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.StringTokenizer;

public class S3Put extends ConsoleCommand {

	public S3Put(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Put the content of the specified file in an object named object_name in the S3 bucket";
	}

	@Override
	public String getCommandName() {
		return "s3 put";
	}

	@Override
	public String getCommandParameters() {
		return "s3_bucket_name object_name file_path";
	}

	@Override
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		
		if (st.countTokens() != 3) {
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		String bucketName = st.nextToken();
		String objectName = st.nextToken();
		String fileName = st.nextToken();
		
		// The proxy is looked up before the file is opened, so an unknown bucket makes parse throw
		// even when the file is readable.
		S3ProxyInterface s3Proxy = (S3ProxyInterface) Naming.lookup(module.getServerUrl() + "/" + bucketName);
		console.printString("Uploading file " + fileName + " as object " + objectName + " in bucket " + bucketName);

		// The file is read outside the upload's try, so a missing or unreadable file throws out of parse
		// instead of printing an upload failure.
		File f = new File(fileName);
		// For an empty file the length is 0, and the resulting empty array is still uploaded as
		// the object's content.
		int size = (int) f.length();
		byte[] data = new byte[size];
		try (FileInputStream fis = new FileInputStream(f)) {
			fis.read(data);
		}
		
		try {
			// Exceptions from this call print their message; nothing is printed on success after
			// the upload notice.
			s3Proxy.put(objectName, data);
		} catch (Exception e) {
			console.printString("Failed to upload object: " + e.getMessage());
		}
	}
}
