package edu.belrivan.cs.geni.dicloud.console;

/**
 * State of a console session shared by its commands: the server it is
 * connected to and the prompt.
 */
public class ConsoleModule {

	/** True when the prompt and informative messages are not printed */
	public boolean silent = false;

	/** RMI URL of the server (//host:port), null when not connected */
	private String serverUrl;

	private String promptString = "dicloud - not connected>";

	private DiCloudConsole console;

	public ConsoleModule(DiCloudConsole console) {
		this.console = console;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getPromptString() {
		return promptString;
	}

	public void setPromptString(String promptString) {
		this.promptString = promptString;
	}

	public DiCloudConsole getConsole() {
		return console;
	}
}
