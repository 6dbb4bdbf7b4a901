/*
 * Stand-in for the ORCA control framework's ShirakoPlugin, which can't be had here. It holds the
 * members that DiCloud calls: the logger, initialization, and the configuration results that the
 * handlers report and their callers read back.
 */
package orca.shirako.plugins;

import java.util.Properties;

import org.apache.log4j.Logger;

public class ShirakoPlugin {

	protected Logger logger;

	private Properties configurationProperties = new Properties();

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	public void initialize() throws Exception {
	}

	/**
	 * Called by a handler when an action completes; keeps its result.
	 */
	public void configurationComplete(Object token, Properties result) {
		this.configurationProperties = result;
	}

	/**
	 * @return the result of the last completed action
	 */
	public Properties getConfigurationProperties() {
		return configurationProperties;
	}
}
