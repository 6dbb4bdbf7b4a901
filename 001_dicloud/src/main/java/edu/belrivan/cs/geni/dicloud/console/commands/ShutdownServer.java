/*
 * Announces the target URL and then asks the DiCloud server the console is connected to to shut
 * down over RMI.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.DiCloudServer;
import edu.belrivan.cs.geni.dicloud.server.DiCloudServerInterface;

import java.rmi.Naming;

public class ShutdownServer extends ConsoleCommand {
	
	public ShutdownServer(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Shutdown the DiCloud server the console is currently connected to.";
	}

	@Override
	public String getCommandName() {
		return "shutdown";
	}

	@Override
	public String getCommandParameters() {
		return "";
	}

	@Override
	public void parse(String commandText) throws Exception {		
		// A null server URL means there is no connection, so no lookup is tried.
		if (module.getServerUrl() == null) {
			console.printString("Not connected to a DiCloud server. Cannot shutdown.\n");
		} else {
			// The announcement comes before the remote call, so it appears even when the shutdown
			// then fails.
			module.getConsole().printString("Shutting down server " + module.getServerUrl() + "\n");
			
			String url = module.getServerUrl() + "/" + DiCloudServer.RMI_NAME_REGISTRATION;
			// Both the lookup and the shutdown call are inside the try, and any failure prints the
			// exception's toString.
			try {
				DiCloudServerInterface server = 
						(DiCloudServerInterface) Naming.lookup(url);
				server.shutdown();
			} catch (Exception e) {
				console.printString("Failed to shutdown server (are you connected?): " + e + "\n");
			}
		}
	}
}
