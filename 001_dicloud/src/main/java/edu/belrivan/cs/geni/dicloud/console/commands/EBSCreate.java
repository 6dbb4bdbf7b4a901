/*
 * Reads two credential files, a size, a region and an availability zone from five tokens. It asks
 * the EBS service over RMI to create a volume and prints the new volume id it returns.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EBSInterface;
import edu.belrivan.cs.geni.dicloud.server.EBSServer;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EBSCreate extends ConsoleCommand
{
	public EBSCreate(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Create an EBS volume";
	}

	public String getCommandName() {
		return "ebs create";
	}

	public String getCommandParameters() {
		return "cert.pem pk.pem size_in_gb ec2_region ec2_availability_zone";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		if (st.countTokens() != 5)
		{
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		// The size is passed on as the raw token string, e.g. "10", with no numeric check here.
		p.put("ebs.size", st.nextToken());
		p.put("ec2.region", st.nextToken());
		p.put("ec2.availability.zone", st.nextToken());
		
		// The lookup sits outside the try, so lookup failures throw out of parse.
		EBSInterface ebsServer = (EBSInterface) Naming.lookup(module.getServerUrl() + "/" + EBSServer.RMI_NAME_REGISTRATION);
		try
		{
			Properties props = ebsServer.create(p);
			console.printString(props.getProperty("ebs.volume.id"));
			// Two newlines follow the id, unlike the attach and detach commands, which print none.
			console.printNewline();
			console.printNewline();
		}
		catch (Exception e)
		{
			console.printString("EBS create failed: " + e.getMessage());
		}
	}
}
