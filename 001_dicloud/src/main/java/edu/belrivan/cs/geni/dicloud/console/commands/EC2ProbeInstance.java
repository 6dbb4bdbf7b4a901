/*
 * Sends one describe request for an EC2 instance over RMI and prints the returned fields as an
 * HTML table or as labelled text lines. parse builds the request Properties from the first four
 * whitespace-separated tokens and looks up the EC2 service under the connected server URL. It
 * reads the fifth token only after the remote call returns, to pick the output format.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EC2Interface;
import edu.belrivan.cs.geni.dicloud.server.EC2Server;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EC2ProbeInstance extends ConsoleCommand {

	public EC2ProbeInstance(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Check the status of a running EC2 instance";
	}

	@Override
	public String getCommandName() {
		return "ec2 probe";
	}

	@Override
	public String getCommandParameters() {
		return "cert.pem pk.pem instance_id ec2_region html|ascii";
	}

	@Override
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);

		// With any count other than five, the method returns after the message and makes no lookup
		// or remote call.
		if (st.countTokens() != 5) {
			console.printString("Invalid number of parameters for this command");
			return;
		}

		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ec2.instance.id", st.nextToken());
		p.put("ec2.region", st.nextToken());

		// The lookup is outside the try, so an unreachable server or unbound name propagates out
		// of parse instead of printing "Probing failed".
		EC2Interface ec2Server = (EC2Interface) Naming.lookup(module.getServerUrl() + "/" + EC2Server.RMI_NAME_REGISTRATION);

		try {
			Properties result = ec2Server.describeInstance(p);

			// The match is case-insensitive: "html" or "HTML" gives the table, and any other word,
			// such as "ascii" or "text", falls to the plain-text branch.
			if ("html".equalsIgnoreCase(st.nextToken())) {
				console.printString("<table border=\"1\">");
				// A key absent from the result gives null from get, which string concatenation
				// prints as the text null.
				console.printString("<tr><td>Instance Id</td><td>" + result.get("ec2.instance.id")+ "</td></tr>");
				console.printString("<tr><td>AMI Id</td><td>" +  result.get("ec2.ami.id")+ "</td></tr>");
				console.printString("<tr><td>Public name</td><td>" +  result.get("ec2.public.name") + "</td></tr>");
				console.printString("<tr><td>Private name</td><td>" +  result.get("ec2.private.name") + "</td></tr>");
				console.printString("<tr><td>Public IP</td><td>" +  result.get("ec2.public.ip") + "</td></tr>");
				console.printString("<tr><td>Private IP</td><td>" +  result.get("ec2.private.ip") + "</td></tr>");
				console.printString("<tr><td>Instance State</td><td>" +  result.get("ec2.instance.state") + "</td></tr>");
				console.printString("<tr><td>Instance Type</td><td>" +  result.get("ec2.instance.type") + "</td></tr>");
				console.printString("<tr><td>Key pair</td><td>" +  result.get("ec2.key.pair.name") + "</td></tr>");
				console.printString("<tr><td>Start time</td><td>" +  result.get("ec2.start.time") + "</td></tr>");
				console.printString("<tr><td>Availability zone</td><td>" +  result.get("ec2.availability.zone") + "</td></tr>");
				console.printString("</table>");				
			} else { 
				// Each plain-text line appends an explicit newline, which the HTML rows do not.
				console.printString("Instance Id: " + result.get("ec2.instance.id") + "\n");
				console.printString("AMI Id: " + result.get("ec2.ami.id") + "\n");
				console.printString("Public name: " + result.get("ec2.public.name") + "\n");
				console.printString("Private name: " + result.get("ec2.private.name") + "\n");
				console.printString("Public IP: " + result.get("ec2.public.ip") + "\n");
				console.printString("Private IP: " + result.get("ec2.private.ip") + "\n");
				console.printString("Instance State: " + result.get("ec2.instance.state") + "\n");
				console.printString("Instance Type: " + result.get("ec2.instance.type") + "\n");
				console.printString("Key pair: " + result.get("ec2.key.pair.name") + "\n");
				console.printString("Start time: " + result.get("ec2.start.time") + "\n");
				console.printString("Availability zone: " + result.get("ec2.availability.zone") + "\n");
			}
		} catch (Exception e) {
			// getMessage can be null, in which case the text null follows the prefix.
			console.printString("Probing failed: " + e.getMessage());
		}
	}
}
