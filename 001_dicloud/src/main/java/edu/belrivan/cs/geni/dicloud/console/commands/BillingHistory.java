/*
 * Fetches activity records from the accounting service over RMI and prints them either as CSV
 * lines or as an HTML table. Each record becomes one row with its timestamp, service, operation
 * and cost.
 */
package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface;

import java.rmi.Naming;
import java.sql.Timestamp;
import java.util.List;
import java.util.StringTokenizer;

public class BillingHistory extends ConsoleCommand {

	public BillingHistory(ConsoleModule module) {
		super(module);
	}

	public String getCommandDescription() {
		return "Get the AWS account activity history in CSV or HTML format (a history of 0 retrieves the entire history)";
	}

	public String getCommandName() {
		return "billing history";
	}

	public String getCommandParameters() {
		return "history_size csv|html";
	}

	public void parse(String commandText) throws Exception {
		StringTokenizer st = new StringTokenizer(commandText);
		// Needs exactly two tokens, a size and a format, e.g. "20 csv".
		if (st.countTokens() != 2)
		{
			console.printString("Invalid command line arguments\n");
			return;
		}
		// A size that is not an integer throws NumberFormatException out of parse, since this line
		// comes before the try.
		int historySize  = Integer.valueOf(st.nextToken());
		String format = st.nextToken();
		AWSAccoutingInterface server;
		String url = module.getServerUrl() + "/" + AWSAccounting.RMI_NAME_REGISTRATION;
		try
		{
			server = (AWSAccoutingInterface) Naming.lookup(url);
			List<AWSActivity> list = server.getHistory(historySize);
			// The match ignores case, and any format other than csv, not just html, falls through
			// to the HTML table.
			if ("csv".equalsIgnoreCase(format))
			{
				console.printString("Timestamp,Service,Operation,Cost\n");
				for (AWSActivity awsActivity : list) {
					// Record time is read as epoch milliseconds and printed through
					// java.sql.Timestamp's toString in yyyy-mm-dd hh:mm:ss.f form. Fields are
					// joined as they are, with no quoting.
					console.printString(
							new Timestamp(awsActivity.getTime()) + "," +
							awsActivity.getService() + "," +
							awsActivity.getOperation() + "," +
							awsActivity.getCost() + "\n");
				}
			}
			else
			{
				console.printString("<table border=\"1\"><tr><th>Timestamp</th><th>Service</th><th>Operation</th><th>Cost</th></tr>\n");
				for (AWSActivity awsActivity : list) {
					console.printString("<tr><td>" +
							new Timestamp(awsActivity.getTime()) + "</td><td>" +
							awsActivity.getService() + "</td><td>" +
							awsActivity.getOperation() + "</td><td>" +
							awsActivity.getCost() + "</td></tr>\n");
				}
				console.printString("</table>\n");
			}
		} catch (Exception e) {
			// Lookup and remote call failures, including ones raised while printing, are reported
			// here and not rethrown.
			console.printString("Failed to retrieve information from server: " + e + "\n");
		}
	}
}
