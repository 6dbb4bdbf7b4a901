/*
 * Passes two credential files, a volume id and a region from four tokens to the EBS service's
 * delete call over RMI. Nothing is printed when the call succeeds.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EBSInterface;
import edu.belrivan.cs.geni.dicloud.server.EBSServer;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EBSDelete extends ConsoleCommand {

	public EBSDelete(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Delete an EBS volume";
	}

	public String getCommandName() {
		return "ebs delete";
	}

	public String getCommandParameters() {
		return "cert.pem pk.pem volume_id ec2_region";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Volume id comes before region here, the reverse of the order the detach command takes.
		if (st.countTokens() != 4)
		{
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		// The keys match the ones the other EBS commands use, e.g. aws.cert.file for the first
		// token.
		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ebs.volume.id", st.nextToken());
		p.put("ec2.region", st.nextToken());
		
		// Lookup errors escape parse; only errors from delete itself reach the catch below.
		EBSInterface ebsServer = (EBSInterface) Naming.lookup(module.getServerUrl() + "/" + EBSServer.RMI_NAME_REGISTRATION);
		try
		{
			ebsServer.delete(p);
		}
		catch (Exception e)
		{
			console.printString("EBS delete failed: " + e.getMessage());
		}
	}
}
