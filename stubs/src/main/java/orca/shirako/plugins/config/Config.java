/*
 * Stand-in for the ORCA control framework's Config handler base class, which can't be had here.
 * It gives a handler its plugin and the plugin's logger.
 */
package orca.shirako.plugins.config;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class Config {

	protected ShirakoPlugin plugin;

	protected Logger logger;

	public Config(ShirakoPlugin plugin) {
		this.plugin = plugin;
		this.logger = plugin.getLogger();
	}

	public void initialize() throws Exception {
	}
}
