/*
 * Tests AWSAccounting and EC2MonitoringThread by running the ec2 tools found on PATH, whose state
 * lives in the folder named by the AWS_STUB_STATE environment variable. setUp resets the
 * accounting with no minimum credit, so each test expects its balance and history to start empty.
 * The monitoring tests start a real thread, poll the history until the expected entry appears,
 * then interrupt the thread and expect a further round, checking what it adds and what it does
 * not.
 */
package edu.belrivan.cs.geni.dicloud.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Charges, the credit check and the EC2 monitoring, against the AWS stand-in
 * on PATH.
 */
public class AccountingTest {

	private static final double EPSILON = 1e-9;

	private AWSAccounting accounting;

	/**
	 * The network test writes data points here, one per line as time, value and unit; tearDown
	 * deletes the file so that later tests start without any.
	 */
	private File networkIn = new File(System.getenv("AWS_STUB_STATE"), "cloudwatch/NetworkIn");

	@Before
	public void setUp() throws Exception {
		accounting = new AWSAccounting(0.0);
		// Clears entries left by earlier tests, so the balances and counts asserted below are
		// expected to start from zero.
		accounting.resetDatabase();
	}

	@After
	public void tearDown() {
		networkIn.delete();
	}

	/** Runs a command of the AWS tools and returns its output */
	static List<String> aws(String command) throws Exception {
		NativeCommandExec exec = new NativeCommandExec();
		// Using stderr as the assertion message shows the tool's error when it exits non-zero.
		assertEquals(exec.getStderr().toString(), 0, exec.executeNativeCommand(command, null, null, 0, false));
		return exec.getStdout();
	}

	static String startInstance() throws Exception {
		// The second output line holds the instance id as its second tab-separated field.
		return aws("ec2-run-instances ami-1 -n 1 -k key -t m1.small").get(1).split("\t")[1];
	}

	private long count(String operation) throws Exception {
		return accounting.getHistory(0).stream().filter(a -> a.getOperation().equals(operation)).count();
	}

	private void waitFor(String operation, long number) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts the exact count, so too
		// many entries fail just as too few do.
		for (int i = 0; i < 300 && count(operation) < number; i++) {
			Thread.sleep(100);
		}
		assertEquals(number, count(operation));
	}

	@Test
	public void balanceIsTheSumOfCostsAndHistoryIsLatestFirst() throws Exception {
		accounting.addCredit(10);
		// Timestamps one and two seconds ahead place these after the credit, so history order is
		// fixed; the balance is 10 - 0.5 - 1.25 = 8.25.
		accounting.logActivity(new AWSActivity("S3", "put", -0.5, System.currentTimeMillis() + 1000));
		accounting.logActivity(new AWSActivity("EC2", "start", -1.25, System.currentTimeMillis() + 2000));

		assertEquals(8.25, accounting.getBalance(), EPSILON);
		List<AWSActivity> history = accounting.getHistory(2);
		assertEquals(2, history.size());
		assertEquals("start", history.get(0).getOperation());
		assertEquals("put", history.get(1).getOperation());
		// A limit of 0 is expected to return every entry: the credit and both charges.
		assertEquals(3, accounting.getHistory(0).size());
	}

	@Test
	public void concurrentActivitiesAreLoggedWithTheirOwnValues() throws Exception {
		// Each thread puts its index into service, operation and cost, so an entry with mixed-up
		// fields shows as a mismatch among the three; 4 threads × 50 entries = 200.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final int n = t;
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 50; i++) {
						accounting.logActivity(new AWSActivity("S" + n, "op" + n, n, System.currentTimeMillis()));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		List<AWSActivity> history = accounting.getHistory(0);
		assertEquals(200, history.size());
		for (AWSActivity a : history) {
			String n = a.getService().substring(1);
			assertEquals(a.toString(), "op" + n, a.getOperation());
			assertEquals(a.toString(), Double.valueOf(n), a.getCost(), EPSILON);
		}
	}

	@Test
	public void creditCheckIsInclusiveAndRunningOutTerminatesMonitoredInstances() throws Exception {
		accounting.addCredit(5);
		accounting.setMinimumCredit(5);
		// A balance equal to the minimum still counts as credit left.
		assertTrue(accounting.hasCreditLeft());

		String id = startInstance();
		EC2MonitoringThread monitor = new EC2MonitoringThread(accounting);
		monitor.addInstance(new EC2Instance("m1.small", null, id));
		// Attaching an unstarted monitor through the field means that only the credit check, not a
		// monitoring round, can terminate the instance.
		accounting.ec2monitor = monitor;

		// a credit under the minimum does not terminate anything, a charge does
		accounting.setMinimumCredit(100);
		accounting.addCredit(1);
		assertTrue(aws("ec2-describe-instances " + id).get(1).contains("running"));
		// Balance goes from 5 + 1 = 6 to 5, still below 100, and the instance is expected to be
		// terminated by the time logActivity returns.
		accounting.logActivity(new AWSActivity("EC2", "charge", -1, System.currentTimeMillis()));
		assertFalse(accounting.hasCreditLeft());
		assertTrue(aws("ec2-describe-instances " + id).get(1).contains("terminated"));
	}

	@Test
	public void shutdownTerminatesMonitoredInstances() throws Exception {
		String id = startInstance();
		accounting.startEC2Monitoring(new EC2Instance("m1.small", null, id));
		accounting.shutdown();
		assertTrue(aws("ec2-describe-instances " + id).get(1).contains("terminated"));
	}

	@Test
	public void monitoringBillsHoursAndDropsTerminatedInstances() throws Exception {
		// 3700 seconds back is one hour plus 100 seconds, so one hour is due and the billed time
		// should advance by exactly 3600 seconds rather than to now.
		long hourAgo = System.currentTimeMillis() - 3700 * 1000;
		EC2Instance running = new EC2Instance("m1.small", "us-east-1", startInstance());
		running.setLastBilledTime(hourAgo);
		String terminatedId = startInstance();
		aws("ec2-terminate-instances " + terminatedId);
		EC2Instance terminated = new EC2Instance("m1.small", "us-east-1", terminatedId);
		terminated.setLastBilledTime(hourAgo);

		EC2MonitoringThread monitor = new EC2MonitoringThread(accounting);
		monitor.addInstance(running);
		monitor.addInstance(terminated);
		monitor.start();
		try {
			waitFor("Hourly usage", 1);
			assertEquals(hourAgo + 3600 * 1000, running.getLastBilledTime());
			assertEquals(AWSActivityPricing.getEC2InstancePrice("m1.small", "us-east-1"), accounting.getBalance(),
					EPSILON);

			// a second round bills nothing more: the running instance is billed up to
			// the last hour, and the terminated one is no longer monitored
			terminated.setLastBilledTime(hourAgo);
			monitor.interrupt();
			Thread.sleep(2000);
			assertEquals(1, count("Hourly usage"));
			// The terminated instance keeps the time set just above, which shows the monitor no
			// longer looks at it.
			assertEquals(hourAgo, terminated.getLastBilledTime());
		} finally {
			// Runs even when an assertion fails, so the test cleans up its instances.
			monitor.terminateActiveResources();
			monitor.interrupt();
		}
	}

	@Test
	public void monitoringChargesEachNetworkDataPointOnce() throws Exception {
		networkIn.getParentFile().mkdirs();
		// 2^30 bytes held as a double, so the value is written in the text in the form
		// Double.toString gives.
		double gb = 1024 * 1024 * 1024;
		Files.write(networkIn.toPath(), ("2026-01-01 10:00:00 " + gb + " Bytes\n").getBytes());

		EC2MonitoringThread monitor = new EC2MonitoringThread(accounting);
		monitor.start();
		try {
			waitFor("Network In", 1);
			// The file now repeats the old point and adds one of 2 GB; only the new one should be
			// charged, 1 + 2 = 3 GB in total.
			Files.write(networkIn.toPath(), ("2026-01-01 10:00:00 " + gb + " Bytes\n2026-01-01 11:00:00 "
					+ 2 * gb + " Bytes\n").getBytes());
			monitor.interrupt();
			waitFor("Network In", 2);
			// the first data point, charged before, is not charged again
			assertEquals(3 * AWSActivityPricing.EC2_NETWORK_IN_PER_GB, accounting.getBalance(), EPSILON);
		} finally {
			monitor.terminateActiveResources();
			monitor.interrupt();
		}
	}
}
