/*
 * Downloads one object through a per-bucket RMI proxy and writes its bytes to a local file. The
 * proxy is looked up by the bucket name itself under the server URL, not by a fixed registration
 * name, so the lookup succeeds only for a bucket bound under that name. The download finishes
 * before the file is touched.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.S3ProxyInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.rmi.Naming;
import java.util.StringTokenizer;

public class S3Get extends ConsoleCommand {

	public S3Get(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Get the content of an object named object_name into the specified file from the S3 bucket";
	}

	@Override
	public String getCommandName() {
		return "s3 get";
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
		
		byte[] data = null;
		String bucketName = st.nextToken();
		String objectName = st.nextToken();
		String fileName = st.nextToken();
		
		// A lookup failure is not caught here and propagates out of parse before the progress
		// message is printed.
		S3ProxyInterface s3Proxy = (S3ProxyInterface) Naming.lookup(module.getServerUrl() + "/" + bucketName);
		console.printString("Downloading file " + fileName + " from object " + objectName + " in bucket " + bucketName);

		try {
			data = s3Proxy.get(objectName);
		} catch (Exception e) {
			console.printString("Failed to get object: " + e.getMessage());
			// Returning here keeps a failed download from creating or truncating the target file.
			return;
		}

		try {
			File f = new File(fileName);
			// createNewFile returns false for an existing file, and FileOutputStream then
			// truncates it, so an existing file is overwritten.
			f.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(data);
			}
		} catch (Exception e) {
			console.printString("Failed to create file: " + e.getMessage());
		}
	}
}
