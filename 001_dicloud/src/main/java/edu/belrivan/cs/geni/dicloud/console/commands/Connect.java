/*
 * Builds an RMI URL from a host and a port and stores it as the module's server URL and prompt. It
 * then checks that the server name resolves there, and resets to not connected if it does not.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.DiCloudServer;

import java.rmi.Naming;
import java.util.StringTokenizer;

public class Connect extends ConsoleCommand {

	public Connect(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Connects to the DiCloud server";
	}

	public String getCommandName() {
		return "connect";
	}

	public String getCommandParameters() {
		return "DiCloudServerHostName RmiPortNumber";
	}

	public void execute(String commandText) throws Exception
	{
		this.parse(commandText);
	}
	
	public void parse(String commandText) throws Exception
	{
		StringTokenizer st = new StringTokenizer(commandText);
		// Host "myhost" and port "1099" give "//myhost:1099"; fewer than two tokens throw
		// NoSuchElementException before any state changes.
		String url = "//" + st.nextToken() + ":" + st.nextToken();
		module.setServerUrl(url); // default url
		module.setPromptString("dicloud - " + url + ">");
		// The stored URL keeps only host and port, because other commands append their own service
		// names to it.
		url += "/" + DiCloudServer.RMI_NAME_REGISTRATION;
		if (!module.silent)
		{
			console.printString("Connecting to " + url + "\n");
		}
		try
		{
			Naming.lookup(url);
		}
		catch (Exception e)
		{
			console.printString("Failed to connect to server " + url);
			module.setServerUrl(null);
			module.setPromptString("dicloud - not connected>");
		}
	}
}
