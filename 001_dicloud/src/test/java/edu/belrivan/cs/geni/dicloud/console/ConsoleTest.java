/*
 * Runs the console with no server behind it and checks the exact messages for commands that need a
 * server, for a failed connect, for connect with no arguments, for extra spacing and for input
 * after quit; help is checked to list every command.
 */
package edu.belrivan.cs.geni.dicloud.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The console with no server.
 */
public class ConsoleTest {

	@Test
	public void commandsWithoutAServer() throws Exception {
		// A port found free a moment before is expected to have no registry, so connect fails.
		int port = ServerConsoleTest.freePort();
		String out = ServerConsoleTest.console("get balance\nshutdown\nconnect localhost " + port + "\nconnect\n"
				+ "get   balance\nbilling history 1\nquit\nget balance\n");
		// with no server, the lookup of null/dicloud/aws finds no registry, or no such name in one
		assertTrue(out, out.startsWith("dicloud - not connected> Failed to contact server: java.rmi."));
		assertEquals("dicloud - not connected> Not connected to a DiCloud server. Cannot shutdown.\n"
				+ "dicloud - not connected> Connecting to //localhost:" + port + "/dicloud/server\n"
				+ "Failed to connect to server //localhost:" + port + "/dicloud/server\n"
				+ "dicloud - not connected> Command failed: java.util.NoSuchElementException\n"
				+ "dicloud - not connected> Unknown command: get   balance (type help for the list of commands)\n"
				+ "dicloud - not connected> Invalid command line arguments\n"
				+ "dicloud - not connected> ", out.substring(out.indexOf("\ndicloud") + 1));
	}

	@Test
	public void helpListsEveryCommand() throws Exception {
		String out = ServerConsoleTest.console("help\n");
		assertTrue(out, out.contains("ebs attach cert.pem pk.pem ec2_region ebs_volume_id ec2_instance_id device_name\n"));
		// Each description follows a newline and a tab, so the count is the 18 registered commands
		// plus help and quit.
		assertEquals(out, 20, out.split("\n\t").length - 1);
	}
}
