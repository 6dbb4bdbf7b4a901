/*
 * Takes two credential files, a region and a volume id from four tokens. It asks the EBS service
 * over RMI to detach that volume from its instance and prints the returned status.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EBSInterface;
import edu.belrivan.cs.geni.dicloud.server.EBSServer;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EBSDetach extends ConsoleCommand
{
	public EBSDetach(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Detach EBS volume ebs_volume_id from its EC2 instance";
	}

	public String getCommandName() {
		return "ebs detach";
	}

	public String getCommandParameters() {
		return "cert.pem pk.pem ec2_region ebs_volume_id";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Region comes before volume id here, e.g. "cert.pem pk.pem us-east-1 vol-1"; the delete
		// command takes the two in the other order.
		if (st.countTokens() != 4)
		{
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ec2.region", st.nextToken());
		p.put("ebs.volume.id", st.nextToken());
		
		// As in the other EBS commands, a failed lookup throws out of parse rather than reaching
		// the catch.
		EBSInterface ebsServer = (EBSInterface) Naming.lookup(module.getServerUrl() + "/" + EBSServer.RMI_NAME_REGISTRATION);
		try
		{
			Properties props = ebsServer.detach(p);
			console.printString(props.getProperty("ebs.status"));
		}
		catch (Exception e)
		{
			console.printString("EBS detach failed: " + e.getMessage());
		}
	}
}
