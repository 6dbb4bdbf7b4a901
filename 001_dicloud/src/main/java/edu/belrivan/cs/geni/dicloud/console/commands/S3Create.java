/*
 * Creates an S3 bucket by passing a bucket name and location to the S3 service over RMI; a
 * successful create prints nothing.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.S3Interface;
import edu.belrivan.cs.geni.dicloud.server.S3Server;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class S3Create extends ConsoleCommand {
	
	public S3Create(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Create an S3 bucket";
	}

	@Override
	public String getCommandName() {
		return "s3 create";
	}

	@Override
	public String getCommandParameters() {
		return "bucket_name region";
	}

	@Override
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		
		// Exactly two tokens are accepted, bucket name then region. The region is stored under the
		// key s3.location.
		if (st.countTokens() != 2) {
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		Properties p = new Properties();
		p.put("s3.bucket.name", st.nextToken());
		p.put("s3.location", st.nextToken());

		S3Interface s3Server = (S3Interface) Naming.lookup(module.getServerUrl() + "/" + S3Server.RMI_NAME_REGISTRATION);
		
		try {
			// Only this remote call is guarded: a create failure prints its message, while a
			// lookup failure above escapes parse.
			s3Server.create(p);
		} catch (Exception e) {
			console.printString("S3 create failed: " + e.getMessage());
		}
	}
}
