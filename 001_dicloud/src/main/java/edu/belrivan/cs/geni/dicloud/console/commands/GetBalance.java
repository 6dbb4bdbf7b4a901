/*
 * Fetches the account balance from the accounting service registered under the connected server
 * URL and prints it after a dollar sign; any text in commandText is ignored.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;
import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface;

import java.rmi.Naming;

public class GetBalance extends ConsoleCommand {
	
	public GetBalance(ConsoleModule module) {
		super(module);
	}
	
	@Override
	public String getCommandDescription() {
		return "Get the AWS account balance";
	}

	@Override
	public String getCommandName() {
		return "get balance";
	}

	@Override
	public String getCommandParameters() {
		return "";
	}

	@Override
	public void parse(String commandText) throws Exception {
		String url = module.getServerUrl() + "/" + AWSAccounting.RMI_NAME_REGISTRATION;
		// The lookup is inside the try, so a missing server or registration is printed using the
		// exception's toString instead of being thrown.
		try {
			AWSAccoutingInterface server = 
					(AWSAccoutingInterface) Naming.lookup(url);
			console.printString("Current balance is: $" + server.getBalance() + "\n");
		} catch (Exception e) {
			console.printString("Failed to contact server: " + e + "\n");
		}
	}
}
