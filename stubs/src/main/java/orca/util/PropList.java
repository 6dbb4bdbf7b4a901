/*
 * Stand-in for the ORCA control framework's PropList utility, which can't be had here.
 */
package orca.util;

import java.util.Properties;

public class PropList {

	/**
	 * Sets key to value, unless value is null.
	 */
	public static void setProperty(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}
}
