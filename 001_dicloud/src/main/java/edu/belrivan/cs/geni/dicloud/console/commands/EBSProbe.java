/*
 * Asks the EBS service over RMI for one volume's properties and prints its id, region, creation
 * time and status. Attachment details are added when the volume is attached, and each line ends
 * with a plain or an HTML line break.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EBSInterface;
import edu.belrivan.cs.geni.dicloud.server.EBSServer;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EBSProbe extends ConsoleCommand
{
	public EBSProbe(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Probe an EBS volume and get current status information";
	}

	public String getCommandName() {
		return "ebs probe";
	}

	public String getCommandParameters() {
		return "cert.pem pk.pem volume_id ec2_region ascii|html";
	}
	
	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Five tokens are required: two credential files, volume id, region and output format.
		if (st.countTokens() != 5)
		{
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ebs.volume.id", st.nextToken());
		p.put("ec2.region", st.nextToken());
		String lineReturn;
		// Only "html", in any case, selects "<br/>" breaks; "ascii" or any other word gives plain
		// newlines.
		if ("html".equalsIgnoreCase(st.nextToken()))
		{
			lineReturn = "<br/>\n";
		} else {
			lineReturn = "\n";
		}
		
		// Lookup errors propagate out of parse; only errors from probe and from printing are
		// caught.
		EBSInterface ebsServer = (EBSInterface) Naming.lookup(module.getServerUrl() + "/" + EBSServer.RMI_NAME_REGISTRATION);
		try
		{
			Properties props = ebsServer.probe(p);
			// A property missing from the reply prints as "null" through string concatenation.
			console.printString("EBS Volume id: " + props.getProperty("ebs.volume.id") + lineReturn);
			console.printString("Region: " + props.getProperty("ec2.region") + lineReturn);
			console.printString("Creation time: " + props.getProperty("ebs.creation.time") + lineReturn);
			console.printString("Status: " + props.getProperty("ebs.status") + lineReturn);
			String instanceId = props.getProperty("ec2.instance.id");
			// The attachment block appears only for a non-null, non-empty instance id, so a
			// detached volume prints four lines.
			if (instanceId != null && !"".equals(instanceId))
			{
				console.printString("Attached to EC2 instance id: " + props.getProperty("ec2.instance.id") + lineReturn);
				console.printString("Registered as device : " + props.getProperty("ebs.device") + lineReturn);
				console.printString("Attach time: " + props.getProperty("ebs.attach.time") + lineReturn);
			}
		}
		catch (Exception e)
		{
			console.printString("EBS probe failed: " + e.getMessage());
		}
	}
}
