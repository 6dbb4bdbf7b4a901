/*
 * Reads one amount from the command text and adds it as credit through the accounting service,
 * found by RMI lookup at the connected server URL. It prints the balance read before the change
 * and again after it.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;
import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface;

import java.rmi.Naming;
import java.util.StringTokenizer;

public class AddCredit extends ConsoleCommand {

	public AddCredit(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Add credit to the AWS account";
	}

	public String getCommandName() {
		return "add credit";
	}

	public String getCommandParameters() {
		return "amount_of_money";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Exactly one token is accepted, e.g. "25.5"; any other count only prints a message.
		if (st.countTokens() != 1)
		{
			console.printString("Invalid command line arguments\n");
			return;
		}
		// This line sits outside the try, so a token that is not a number throws
		// NumberFormatException out of parse.
		float credit = Float.valueOf(st.nextToken());
		AWSAccoutingInterface server;
		String url = module.getServerUrl() + "/" + AWSAccounting.RMI_NAME_REGISTRATION;
		try
		{
			server = (AWSAccoutingInterface) Naming.lookup(url);
			console.printString("Current balance is: $" + server.getBalance() + "\n");
			server.addCredit(credit);
			console.printString("New balance is: $" + server.getBalance() + "\n");			
		} catch (Exception e) {
			console.printString("Failed to contact server: " + e + "\n");
		}
	}
}
