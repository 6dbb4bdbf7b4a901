/*
 * Starts a DiCloud server as a separate java process in a new folder under target, on RMI port
 * 1099 with a minimum credit of 0, and drives it through console sessions run in this JVM on fixed
 * input. Each console call builds a new console, so every input begins with a connect line. The
 * server uses the build's class path and its own AWS state folder given through AWS_STUB_STATE;
 * its output goes to out.log, which waitForOutput polls for the ready line. The class teardown
 * shuts the server down from the console and fails if the process is still alive after 60 seconds.
 */
package edu.belrivan.cs.geni.dicloud.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;
import edu.belrivan.cs.geni.dicloud.handlers.TestS3Handler;
import edu.belrivan.cs.geni.dicloud.server.DiCloudServer;
import edu.belrivan.cs.geni.dicloud.test.AWSAccountingTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console commands, through a DiCloud server started as its users start
 * it, on port 1099, where TestS3Handler binds its bucket proxy.
 */
public class ServerConsoleTest {

	private static File folder;

	private static Process server;

	private static final String CONNECT = "connect localhost 1099\n";

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory(new File("target").toPath(), "dicloud").toFile();
		// The server reads this file from its working folder; the S3 test also uses its name as an
		// object name and checks that the file is left unchanged.
		Files.write(new File(folder, "dicloud.properties").toPath(), "rmi.port.number=1099\naws.minimum.credit=0\n".getBytes());
		server = start(folder, DiCloudServer.class.getName(), "dicloud.properties");
		// Without this wait for the ready line, the first console session could run before the
		// server is listening.
		waitForOutput(server, folder, "Waiting for console connections");
	}

	@AfterClass
	public static void shutdownEndsTheServer() throws Exception {
		// Runs last, so the shutdown command is checked only after every test has used the server.
		String out = console(CONNECT + "shutdown\n");
		assertTrue(out, out.contains("Shutting down server //localhost:1099"));
		assertTrue("the server is still running", server.waitFor(60, TimeUnit.SECONDS));
	}

	/** Starts a program of this build in its own folder, with its own AWS state */
	static Process start(File dir, String... mainAndArgs) throws IOException {
		// Runs the same java binary and class path as this test, so the child process can load
		// both main and test classes.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"));
		pb.command().addAll(java.util.Arrays.asList(mainAndArgs));
		pb.directory(dir);
		// Gives each started process its own aws-state folder inside its working folder, apart
		// from the other processes started here.
		pb.environment().put("AWS_STUB_STATE", new File(dir, "aws-state").getPath());
		// Output and error go together into out.log, which is the file waitForOutput reads.
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "out.log"));
		return pb.start();
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port; the socket is closed before
		// returning, so the caller can hand the port on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String waitForOutput(Process p, File dir, String text) throws Exception {
		String out = "";
		// Up to 600 polls at 100 ms, about a minute; it stops early if the process exits, and the
		// assertion then shows what had been printed.
		for (int i = 0; i < 600 && p.isAlive() && !out.contains(text); i++) {
			Thread.sleep(100);
			out = new String(Files.readAllBytes(new File(dir, "out.log").toPath()));
		}
		assertTrue(out, out.contains(text));
		return out;
	}

	/** Runs the console on the given input and returns what it printed */
	static String console(String input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// run returns at end of input, and the autoflushing stream means all output is in the
		// buffer when it is read.
		new DiCloudConsole(new ByteArrayInputStream(input.getBytes()), new PrintStream(out, true)).run();
		return out.toString();
	}

	private static double balance(String out) {
		// DOTALL with the negative lookahead picks the last "balance is: $" value, so a session
		// that prints both the current and the new balance yields the new one.
		Matcher m = Pattern.compile("balance is: \\$(\\S+)\n(?!.*balance is)", Pattern.DOTALL).matcher(out);
		assertTrue(out, m.find());
		return Double.valueOf(m.group(1));
	}

	private static String find(String regex, String out) {
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(out, m.find());
		return m.group();
	}

	@Test
	public void creditBalanceAndBillingHistory() throws Exception {
		double before = balance(console(CONNECT + "get balance\n"));
		String out = console(CONNECT + "add credit 25\nadd credit\nbilling history 1 csv\nbilling history 0 html\n");
		// before + 25 is compared as text, so this expects the console to print the balance the
		// way Java string concatenation prints a double.
		assertTrue(out, out.contains("Current balance is: $" + before + "\nNew balance is: $" + (before + 25)));
		assertTrue(out, out.contains("Invalid command line arguments"));
		assertTrue(out, out.contains("Timestamp,Service,Operation,Cost\n") && out.contains(",Credit,Payment,25.0\n"));
		assertTrue(out, out.contains("<td>Credit</td><td>Payment</td><td>25.0</td></tr>\n</table>"));
	}

	@Test
	public void s3CreateProbePutGetDelete() throws Exception {
		File in = new File(folder, "in.bin");
		File back = new File(folder, "back.bin");
		// The bytes include 0, 255 and a newline, so the round trip checks binary content and not
		// only text.
		byte[] data = { 0, 1, 2, (byte) 255, '\n', 'x' };
		Files.write(in.toPath(), data);
		// The session creates the bucket, repeats create without a region to hit the parameter
		// check, stores an object named like the server's own file, tries the name ../x, fetches
		// both a stored and a missing object, then deletes the bucket and probes it again.
		String out = console(CONNECT + "add credit 10\ns3 create bucket1 us-east-1\ns3 create bucket1\ns3 probe bucket1 us-east-1\n"
				+ "s3 put bucket1 dicloud.properties " + in + "\ns3 put bucket1 ../x " + in + "\ns3 get bucket1 dicloud.properties " + back
				+ "\ns3 get bucket1 missing " + back + "\ns3 delete bucket1 us-east-1\ns3 probe bucket1 us-east-1\n");
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		// the server's own file of that name is left as it was
		assertEquals("rmi.port.number=1099\naws.minimum.credit=0\n", new String(Files.readAllBytes(new File(folder, "dicloud.properties").toPath())));
		assertTrue(out, out.contains("Invalid number of parameters for this command"));
		assertTrue(out, out.contains("Failed to upload object: Invalid object name: ../x"));
		assertTrue(out, out.contains("Failed to get object:"));
		assertTrue(out, out.contains("Probing failed: Failed to probe s3 bucket"));
		assertFalse(out, out.contains("S3 create failed") || out.contains("S3 delete failed"));
		out = console(CONNECT + "billing history 0 csv\n");
		// The bucket creation is expected in the billing history as the s3cmd line that ran, at
		// the price of one put operation.
		assertTrue(out, out.contains(",S3,s3cmd mb --bucket-location=us-east-1 s3://bucket1," + AWSActivityPricing.S3_PUT_OPERATION));
	}

	@Test
	public void ec2StartProbeStop() throws Exception {
		double before = balance(console(CONNECT + "add credit 10\n"));
		String out = console(CONNECT + "ec2 start c.pem k.pem ami-1 1 m1.small us-east-1 mykey\nget balance\n");
		String id = find("i-[0-9a-f]{8}", out);
		// Starting one instance is expected to change the balance by exactly one hourly price for
		// that type and region.
		assertEquals(before + AWSActivityPricing.getEC2InstancePrice("m1.small", "us-east-1"), balance(out), 1e-9);

		String probe = "ec2 probe c.pem k.pem " + id + " us-east-1 ";
		// Probes in ascii and html, then once with no format, which should fail the parameter
		// count.
		out = console(CONNECT + probe + "ascii\n" + probe + "html\n" + probe + "\n");
		assertTrue(out, out.contains("Instance Id: " + id + "\n") && out.contains("Instance State: running\n"));
		assertTrue(out, out.contains("Key pair: mykey\n") && out.contains("Instance Type: m1.small\n"));
		find("Public name: ec2-\\S+\nPrivate name: ip-\\S+\nPublic IP: [0-9.]+\nPrivate IP: [0-9.]+\n", out);
		assertTrue(out, out.contains("<tr><td>Instance State</td><td>running</td></tr>"));
		assertTrue(out, out.contains("Invalid number of parameters for this command"));

		out = console(CONNECT + "ec2 stop c.pem k.pem " + id + " us-east-1 mykey\n" + probe + "ascii\n");
		// Once stopped, the probe shows the instance as terminated, with a null public name.
		assertTrue(out, out.contains("Instance State: terminated\n") && out.contains("Public name: null\n"));
	}

	@Test
	public void ebsCreateAttachProbeDetachDelete() throws Exception {
		// The instance and volume ids are taken from each session's output by their id patterns.
		String id = find("i-[0-9a-f]{8}", console(CONNECT + "add credit 10\nec2 start c k ami-1 1 m1.small us-east-1 mykey\n"));
		String vol = find("vol-[0-9a-f]{8}", console(CONNECT + "ebs create c k 2 us-east-1 us-east-1a\n"));
		String probe = "ebs probe c k " + vol + " us-east-1 ascii\n";
		// Attaches, probes, detaches, deletes, probes the deleted volume, and last runs a create
		// with no zone to hit the parameter check.
		String out = console(CONNECT + "ebs attach c k us-east-1 " + vol + " " + id + " /dev/sdh\n" + probe
				+ "ebs detach c k us-east-1 " + vol + "\nebs delete c k " + vol + " us-east-1\n" + probe
				+ "ebs create c k 2 us-east-1\n");
		assertTrue(out, out.contains("attaching"));
		assertTrue(out, out.contains("Status: in-use\nAttached to EC2 instance id: " + id + "\nRegistered as device : /dev/sdh\n"));
		assertTrue(out, out.contains("detaching"));
		// The probe after delete is expected to fail.
		assertTrue(out, out.contains("EBS probe failed"));
		assertTrue(out, out.contains("Invalid number of parameters for this command"));
	}

	@Test
	public void s3HandlerProgramBindsItsBucketHere() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures System.out while the program runs in this JVM, and the finally restores it so
		// later output is not lost.
		System.setOut(new PrintStream(out, true));
		try {
			TestS3Handler.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("Join result code: 0"));
		// Splitting on the phrase counts its occurrences: three successful probes are expected.
		assertEquals(printed, 3, printed.split("Probing result code: 0").length - 1);
		assertTrue(printed, printed.contains("Leave result code: 0"));
		assertTrue(printed, printed.contains("Probing result code: -1"));
		assertFalse(printed, printed.contains("FAILED"));
	}

	@Test
	public void accountingTestProgramReachesTheInstance() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "accountingtest").toFile();
		// Runs the accounting program as its own process in its own folder, with a free port as
		// its last argument.
		Process p = start(dir, AWSAccountingTest.class.getName(), "10", "0", Integer.toString(freePort()));
		try {
			String out = waitForOutput(p, dir, "Connect to the instance");
			assertTrue(out, out.contains("Instance state: running"));
			assertFalse(out, out.contains("S3 Join result code"));
		} finally {
			// The program is stopped once its connect line appears, without waiting for it to
			// finish.
			p.destroyForcibly();
		}
	}

	@Test
	public void serverOnAnotherPortServesItsBucketsThere() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "otherport").toFile();
		int port = freePort();
		// Only the RMI port is set, so this second server uses its default minimum credit.
		Files.write(new File(dir, "dicloud.properties").toPath(), ("rmi.port.number=" + port + "\n").getBytes());
		Process other = start(dir, DiCloudServer.class.getName(), "dicloud.properties");
		waitForOutput(other, dir, "Waiting for console connections");
		File in = new File(dir, "in.txt");
		File back = new File(dir, "back.txt");
		Files.write(in.toPath(), "data".getBytes());
		// The session connects to the second server, so buckets are created and served on that
		// port rather than on 1099.
		String out = console("connect localhost " + port + "\nadd credit 1\ns3 create bucket2 us-east-1\ns3 put bucket2 obj " + in
				+ "\ns3 get bucket2 obj " + back + "\nshutdown\n");
		// Any message containing "failed", in any case, fails the test.
		assertFalse(out, out.toLowerCase().contains("failed"));
		assertEquals("data", new String(Files.readAllBytes(back.toPath())));
		// The shutdown typed at the end of the session should end the second server.
		assertTrue("the server is still running", other.waitFor(60, TimeUnit.SECONDS));
	}
}
