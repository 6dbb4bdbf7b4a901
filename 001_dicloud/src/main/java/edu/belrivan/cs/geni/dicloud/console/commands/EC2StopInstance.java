/*
 * Asks the EC2 service, over RMI, to stop one instance named by five whitespace-separated tokens,
 * and prints nothing when the call succeeds.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EC2Interface;
import edu.belrivan.cs.geni.dicloud.server.EC2Server;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EC2StopInstance extends ConsoleCommand {

	public EC2StopInstance(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Stop an EC2 instance";
	}

	@Override
	public String getCommandName() {
		return "ec2 stop";
	}

	@Override
	public String getCommandParameters() {
		return "cert.pem pk.pem instance_id ec2_region ec2_keypair_name";
	}

	@Override
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);

		// A malformed command returns here, before the lookup, so it makes no remote call.
		if (st.countTokens() != 5) {
			console.printString("Invalid number of parameters for this command");
			return;
		}

		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ec2.instance.id", st.nextToken());
		p.put("ec2.region", st.nextToken());
		p.put("ec2.key.pair.name", st.nextToken());

		EC2Interface ec2Server = (EC2Interface) Naming.lookup(module.getServerUrl() + "/" + EC2Server.RMI_NAME_REGISTRATION);

		try {
			// The key pair name is sent with the id and region. Only a failure of this call is
			// printed; a failed lookup above propagates out of parse.
			ec2Server.stopInstance(p);

		} catch (Exception e) {
			console.printString("Failed to terminate EC2 instance: " + e.getMessage());
		}
	}
}
