package edu.belrivan.cs.geni.dicloud.console.commands;

import edu.belrivan.cs.geni.dicloud.console.ConsoleModule;
import edu.belrivan.cs.geni.dicloud.console.DiCloudConsole;

/**
 * A command of the DiCloud console, typed as its name followed by its
 * parameters.
 */
public abstract class ConsoleCommand {

	protected ConsoleModule module;

	protected DiCloudConsole console;

	public ConsoleCommand(ConsoleModule module) {
		this.module = module;
		this.console = module.getConsole();
	}

	public abstract String getCommandName();

	public abstract String getCommandParameters();

	public abstract String getCommandDescription();

	/**
	 * Runs the command with the text typed after its name.
	 */
	public abstract void parse(String commandText) throws Exception;

	/**
	 * Executes the command with the text typed after its name.
	 */
	public void execute(String commandText) throws Exception {
		parse(commandText);
	}
}
