/*
 * Starts EC2 instances over RMI from seven whitespace-separated tokens and prints the new instance
 * id followed by two newlines. The id from the start result is copied into the same request
 * Properties, which then goes to describeInstance. That call's result is not read, so the printed
 * id is the one startInstance returned.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EC2Interface;
import edu.belrivan.cs.geni.dicloud.server.EC2Server;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EC2StartInstance extends ConsoleCommand {

	public EC2StartInstance(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Start a new EC2 instance";
	}

	@Override
	public String getCommandName() {
		return "ec2 start";
	}

	@Override
	public String getCommandParameters() {
		return "cert.pem pk.pem ami_id instance_nb instance_type ec2_region ec2_keypair_name";
	}

	@Override
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);

		// All seven tokens are required, in the order getCommandParameters lists them, and the
		// instance count is passed on as an unparsed string.
		if (st.countTokens() != 7) {
			console.printString("Invalid number of parameters for this command");
			return;
		}

		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ec2.ami.id", st.nextToken());
		p.put("ec2.instance.number", st.nextToken());
		p.put("ec2.instance.type", st.nextToken());
		p.put("ec2.region", st.nextToken());
		p.put("ec2.key.pair.name", st.nextToken());

		EC2Interface ec2Server = (EC2Interface) Naming.lookup(module.getServerUrl() + "/" + EC2Server.RMI_NAME_REGISTRATION);

		try {
			Properties result = ec2Server.startInstance(p);
			// Properties is a Hashtable, so a start result without ec2.instance.id makes put throw
			// NullPointerException, which the catch below reports as a start failure.
			p.put("ec2.instance.id", result.get("ec2.instance.id"));

			ec2Server.describeInstance(p);
			console.printString((String)p.get("ec2.instance.id"));
			console.printNewline();
			console.printNewline();

		} catch (Exception e) {
			console.printString("Failed to start EC2 instance: " + e.getMessage());
		}
	}
}
