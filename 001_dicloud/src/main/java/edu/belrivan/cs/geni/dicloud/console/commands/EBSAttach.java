/*
 * Collects two credential files, region, volume, instance and device from six tokens into
 * Properties. It asks the EBS service, looked up over RMI, to attach the volume and prints the
 * status it returns.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.EBSInterface;
import edu.belrivan.cs.geni.dicloud.server.EBSServer;

import java.rmi.Naming;
import java.util.Properties;
import java.util.StringTokenizer;

public class EBSAttach extends ConsoleCommand
{
	public EBSAttach(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Attach an EBS volume (ebs_volume_id) to the running instance (ec2_instance_id) as device device_name";
	}

	public String getCommandName() {
		return "ebs attach";
	}

	public String getCommandParameters() {
		return "cert.pem pk.pem ec2_region ebs_volume_id ec2_instance_id device_name";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Any count other than six only prints a message; tokens are taken by position, so their
		// order must match getCommandParameters.
		if (st.countTokens() != 6)
		{
			console.printString("Invalid number of parameters for this command");
			return;
		}
		
		Properties p = new Properties();
		p.put("aws.cert.file", st.nextToken());
		p.put("aws.pk.file", st.nextToken());
		p.put("ec2.region", st.nextToken());
		p.put("ebs.volume.id", st.nextToken());
		p.put("ec2.instance.id", st.nextToken());
		p.put("ebs.device", st.nextToken());
		
		// The lookup sits outside the try, so an unreachable server or an unbound name throws out
		// of parse instead of printing the failure message.
		EBSInterface ebsServer = (EBSInterface) Naming.lookup(module.getServerUrl() + "/" + EBSServer.RMI_NAME_REGISTRATION);
		try
		{
			Properties props = ebsServer.attach(p);
			// Prints the returned ebs.status value with no trailing newline.
			console.printString(props.getProperty("ebs.status"));
		}
		catch (Exception e)
		{
			console.printString("EBS attach failed: " + e.getMessage());
		}
	}
}
