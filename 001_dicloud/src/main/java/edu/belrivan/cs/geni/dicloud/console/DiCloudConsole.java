/*
 * Reads input one line at a time, finds the registered command whose name starts the line, and
 * passes the rest of the line to that command; help and quit are handled in the loop itself. Every
 * command is built on the same ConsoleModule, which carries the server URL, the prompt and the
 * silent flag from one command to the next. Text sent through printString updates atLineStart,
 * which the loop checks so that the next prompt begins on a fresh line.
 */
package edu.belrivan.cs.geni.dicloud.console;

import edu.belrivan.cs.geni.dicloud.console.commands.AddCredit;
import edu.belrivan.cs.geni.dicloud.console.commands.BillingHistory;
import edu.belrivan.cs.geni.dicloud.console.commands.Connect;
import edu.belrivan.cs.geni.dicloud.console.commands.ConsoleCommand;
import edu.belrivan.cs.geni.dicloud.console.commands.EBSAttach;
import edu.belrivan.cs.geni.dicloud.console.commands.EBSCreate;
import edu.belrivan.cs.geni.dicloud.console.commands.EBSDelete;
import edu.belrivan.cs.geni.dicloud.console.commands.EBSDetach;
import edu.belrivan.cs.geni.dicloud.console.commands.EBSProbe;
import edu.belrivan.cs.geni.dicloud.console.commands.EC2ProbeInstance;
import edu.belrivan.cs.geni.dicloud.console.commands.EC2StartInstance;
import edu.belrivan.cs.geni.dicloud.console.commands.EC2StopInstance;
import edu.belrivan.cs.geni.dicloud.console.commands.GetBalance;
import edu.belrivan.cs.geni.dicloud.console.commands.S3Create;
import edu.belrivan.cs.geni.dicloud.console.commands.S3Delete;
import edu.belrivan.cs.geni.dicloud.console.commands.S3Get;
import edu.belrivan.cs.geni.dicloud.console.commands.S3Probe;
import edu.belrivan.cs.geni.dicloud.console.commands.S3Put;
import edu.belrivan.cs.geni.dicloud.console.commands.ShutdownServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Text console driving a DiCloud server: reads commands, one a line, and
 * prints their output.
 */
public class DiCloudConsole {

	private BufferedReader in;

	private PrintStream out;

	/**
	 * Built with this console, so each command reaches the console through the module they share.
	 */
	private ConsoleModule module = new ConsoleModule(this);

	/**
	 * The order only affects help, which lists commands in this order; matching picks by name
	 * length, and on equal names the earlier entry wins because the comparison is strict.
	 */
	private List<ConsoleCommand> commands = new ArrayList<ConsoleCommand>();

	/** False when the last output did not end its line */
	private boolean atLineStart = true;

	public DiCloudConsole(InputStream in, PrintStream out) {
		this.in = new BufferedReader(new InputStreamReader(in));
		this.out = out;

		// Every command gets the same module, so state that one command stores there is seen by
		// the others.
		commands.add(new Connect(module));
		commands.add(new GetBalance(module));
		commands.add(new AddCredit(module));
		commands.add(new BillingHistory(module));
		commands.add(new S3Create(module));
		commands.add(new S3Probe(module));
		commands.add(new S3Put(module));
		commands.add(new S3Get(module));
		commands.add(new S3Delete(module));
		commands.add(new EC2StartInstance(module));
		commands.add(new EC2ProbeInstance(module));
		commands.add(new EC2StopInstance(module));
		commands.add(new EBSCreate(module));
		commands.add(new EBSProbe(module));
		commands.add(new EBSAttach(module));
		commands.add(new EBSDetach(module));
		commands.add(new EBSDelete(module));
		commands.add(new ShutdownServer(module));
	}

	/**
	 * Flushing here makes the prompt visible before readLine blocks. An empty string leaves
	 * atLineStart as it was, since it neither ends a line nor starts one.
	 */
	public void printString(String s) {
		out.print(s);
		out.flush();
		if (s.length() > 0) {
			atLineStart = s.endsWith("\n");
		}
	}

	public void printNewline() {
		printString("\n");
	}

	/**
	 * Reads and executes commands until quit or the end of input.
	 */
	public void run() throws IOException {
		while (true) {
			// A command that left its output mid-line gets a newline here, so the prompt does not
			// run into it.
			if (!atLineStart) {
				printNewline();
			}
			if (!module.silent) {
				printString(module.getPromptString() + " ");
			}
			String line = in.readLine();
			// A null line means end of input and ends the console the same way quit does; quit is
			// compared after trimming, so surrounding spaces still count.
			if (line == null || line.trim().equals("quit")) {
				return;
			}
			// Set true because the user's Enter ended the prompt's line, even though that newline
			// was typed and not printed.
			atLineStart = true;
			line = line.trim();
			if (line.equals("help")) {
				for (ConsoleCommand command : commands) {
					printString(command.getCommandName() + " " + command.getCommandParameters() + "\n\t"
							+ command.getCommandDescription() + "\n");
				}
				printString("help\n\tList the commands\nquit\n\tLeave the console\n");
				continue;
			}

			// the command with the longest name that starts the line
			ConsoleCommand found = null;
			// A name matches only as the whole line or followed by a space. For example "s3 create
			// bucket1" matches "s3 create", but "get   balance" matches nothing, because the
			// name's single space is compared literally.
			for (ConsoleCommand command : commands) {
				String name = command.getCommandName();
				if ((line.equals(name) || line.startsWith(name + " "))
						&& (found == null || name.length() > found.getCommandName().length())) {
					found = command;
				}
			}
			if (found == null) {
				// Blank lines print nothing and just prompt again.
				if (line.length() > 0) {
					printString("Unknown command: " + line + " (type help for the list of commands)\n");
				}
				continue;
			}
			try {
				// The command gets the text right after its name, usually with a leading space, or
				// an empty string when the name was the whole line.
				found.execute(line.substring(found.getCommandName().length()));
			} catch (Exception e) {
				// An exception from a command is reported and the loop goes on; only an
				// IOException from readLine ends run.
				printString("Command failed: " + e + "\n");
			}
		}
	}

	/**
	 * Starts the console on the standard input and output. The -silent
	 * argument turns off the prompt and informative messages.
	 */
	public static void main(String[] args) throws IOException {
		DiCloudConsole console = new DiCloudConsole(System.in, System.out);
		for (String arg : args) {
			if (arg.equals("-silent")) {
				// Set before run, so even the first prompt is suppressed.
				console.module.silent = true;
			}
		}
		console.run();
	}
}
