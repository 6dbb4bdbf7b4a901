/*
 * Runs the EC2, EBS and S3 handlers through join, probe, attach, detach and leave the way a caller
 * would, with request properties held in p. Each action's outcome is read back from the plugin's
 * configuration properties, where "shirako.target.code" is "0" on success and "-1" on a reported
 * failure. Every test gets a fresh AWSPlugin whose accounting database is reset, and tearDown
 * shuts that accounting down. Side effects are also checked as files under the directory named by
 * the AWS_STUB_STATE environment variable.
 */
package edu.belrivan.cs.geni.dicloud.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;
import edu.belrivan.cs.geni.dicloud.console.ServerConsoleTest;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The handlers driven as the Test*Handler programs drive them, against the AWS
 * stand-in on PATH.
 */
public class HandlersTest {

	/**
	 * Recreated in setUp for each test; every handler built in a test shares it, so all of them
	 * report into it and charge the same accounting.
	 */
	private AWSPlugin plugin;

	/**
	 * JUnit 4 builds a new instance for each test method, so entries put here by one test never
	 * reach another.
	 */
	private Properties p = new Properties();

	@Before
	public void setUp() throws Exception {
		plugin = new AWSPlugin();
		plugin.setLogger(Logger.getRootLogger());
		plugin.initialize();
		// Reset so that getBalance and getHistory below see only the charges made by the running
		// test.
		plugin.getAwsAccouting().resetDatabase();
		// a path with a space, which each command gets as one argument
		p.put("aws.cert.file", "my keys/cert.pem");
		// Credentials and region every handler reads; missingPropertiesAreRefused removes
		// aws.pk.file to see it refused.
		p.put("aws.pk.file", "pk.pem");
		p.put("ec2.region", "us-east-1");
		p.put("ec2.availability.zone", "us-east-1a");
	}

	@After
	public void tearDown() {
		// stops the monitoring of the instances started
		plugin.getAwsAccouting().shutdown();
	}

	/**
	 * Holds only the last completed action's result, so it must be read before the next handler
	 * call replaces it.
	 */
	private Properties result() {
		return plugin.getConfigurationProperties();
	}

	/**
	 * Leaves the AMI, count and type in p and returns the id the join reported.
	 */
	private String startInstance(EC2Handler ec2) throws Exception {
		p.put("ec2.ami.id", "ami-1");
		p.put("ec2.instance.number", "1");
		p.put("ec2.instance.type", "m1.small");
		ec2.join(null, p);
		assertEquals("0", result().getProperty("shirako.target.code"));
		return result().getProperty("ec2.instance.id");
	}

	@Test
	public void ec2JoinProbeLeave() throws Exception {
		EC2Handler ec2 = new EC2Handler(plugin);
		ec2.initialize();
		// Probe and leave take the instance id from the request, so it is copied back into p.
		p.put("ec2.instance.id", startInstance(ec2));
		String keyPair = result().getProperty("ec2.key.pair.name");
		assertTrue(result().getProperty("ec2.key.pair").contains("PRIVATE KEY"));
		// The single join is expected to bring the balance to the EC2 price for m1.small in
		// us-east-1.
		assertEquals(AWSActivityPricing.getEC2InstancePrice("m1.small", "us-east-1"),
				plugin.getAwsAccouting().getBalance(), 1e-9);

		ec2.probe(null, p);
		assertEquals("0", result().getProperty("shirako.target.code"));
		assertEquals("running", result().getProperty("ec2.instance.state"));
		assertEquals(keyPair, result().getProperty("ec2.key.pair.name"));
		assertEquals("m1.small", result().getProperty("ec2.instance.type"));
		assertTrue(result().getProperty("ec2.public.name").startsWith("ec2-"));
		assertTrue(result().getProperty("ec2.public.ip").matches("[0-9.]+"));

		// Leave needs the key pair name in the request to delete it along with the instance.
		p.put("ec2.key.pair.name", keyPair);
		ec2.leave(null, p);
		assertEquals("0", result().getProperty("shirako.target.code"));
		assertNull(result().getProperty("shirako.exception.message"));

		ec2.probe(null, p);
		assertEquals("terminated", result().getProperty("ec2.instance.state"));
		assertEquals("m1.small", result().getProperty("ec2.instance.type"));
		assertNull(result().getProperty("ec2.public.name"));

		// the key pair was deleted with the instance
		assertFalse(new File(System.getenv("AWS_STUB_STATE"), "keypairs/" + keyPair).exists());
	}

	@Test
	public void ebsJoinProbeAttachDetachLeave() throws Exception {
		// The credit lets the EBS join pass its credit check; the expected balance below is this
		// 10 plus the join's charge.
		plugin.getAwsAccouting().addCredit(10);
		EBSHandler ebs = new EBSHandler(plugin);
		ebs.initialize();
		p.put("ebs.size", "3");
		ebs.join(null, p);
		assertEquals("0", result().getProperty("shirako.target.code"));
		assertEquals("creating", result().getProperty("ebs.status"));
		assertEquals("us-east-1", result().getProperty("ec2.region"));
		String volume = result().getProperty("ebs.volume.id");
		assertTrue(volume.startsWith("vol-"));
		AWSActivity charge = plugin.getAwsAccouting().getHistory(1).get(0);
		// For ebs.size 3 the charge is 3 times the per-GB monthly storage price.
		assertEquals(3 * AWSActivityPricing.EBS_STORAGE_PER_GB_PER_MONTH, charge.getCost(), 1e-9);
		assertEquals(10 + charge.getCost(), plugin.getAwsAccouting().getBalance(), 1e-9);

		p.put("ebs.volume.id", volume);
		ebs.probe(null, p);
		assertEquals("available", result().getProperty("ebs.status"));
		assertNull(result().getProperty("ec2.instance.id"));

		String instance = startInstance(new EC2Handler(plugin));
		p.put("ec2.instance.id", instance);
		p.put("ebs.device", "/dev/sdh");
		ebs.attach(null, p);
		assertEquals("attaching", result().getProperty("ebs.status"));

		// Removed before probing, so the id asserted next is the one the probe reports for the
		// attachment.
		p.remove("ec2.instance.id");
		ebs.probe(null, p);
		assertEquals("in-use", result().getProperty("ebs.status"));
		assertEquals(instance, result().getProperty("ec2.instance.id"));
		assertEquals("/dev/sdh", result().getProperty("ebs.device"));
		assertTrue(result().getProperty("ebs.attach.time") != null);

		// an attached volume can't be deleted
		ebs.leave(null, p);
		// Refusals from the command come back as code "-1" with the text in the stack property,
		// not as a thrown exception.
		assertEquals("-1", result().getProperty("shirako.target.code"));
		assertTrue(result().getProperty("shirako.exception.stack").contains("in use"));

		ebs.detach(null, p);
		assertEquals("detaching", result().getProperty("ebs.status"));
		ebs.leave(null, p);
		assertEquals("0", result().getProperty("shirako.target.code"));
		assertEquals(volume, result().getProperty("ebs.volume.id"));

		// The volume is gone, so the describe command fails and its name appears in the message.
		ebs.probe(null, p);
		assertEquals("-1", result().getProperty("shirako.target.code"));
		assertEquals("ec2-describe-volumes execution failed", result().getProperty("shirako.exception.message"));
	}

	@Test
	public void s3LeaveOfABucketWhoseProxyIsNotBoundIsReported() throws Exception {
		int port = ServerConsoleTest.freePort();
		Registry registry = LocateRegistry.createRegistry(port);
		try {
			plugin.setRmiPort(port);
			// The bucket is made with s3cmd directly, so no handler join binds anything for it in
			// the registry.
			new NativeCommandExec().executeNativeCommand("s3cmd mb s3://unbound", null, null, 0, false);
			p.put("s3.bucket.name", "unbound");
			new S3Handler(plugin).leave(null, p);
			assertEquals("0", result().getProperty("shirako.target.code"));
		} finally {
			// Runs even when the test fails, so the registry's port is released.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	public void missingPropertiesAreRefused() throws Exception {
		EBSHandler ebs = new EBSHandler(plugin);
		try {
			// Without ebs.size, join throws MissingResourceException naming the key instead of
			// reporting a target code.
			ebs.join(null, p);
			fail("join without size");
		} catch (MissingResourceException e) {
			assertEquals("ebs.size", e.getKey());
		}
		p.put("ebs.volume.id", "vol-1");
		p.remove("aws.pk.file");
		try {
			ebs.probe(null, p);
			fail("probe without private key");
		} catch (MissingResourceException e) {
			assertEquals("aws.pk.file", e.getKey());
		}
	}

	@Test
	public void noResourceIsAllocatedWithoutCredit() throws Exception {
		// With the balance just reset, a minimum credit of 1 should make every join refuse.
		plugin.getAwsAccouting().setMinimumCredit(1);
		p.put("ebs.size", "1");
		p.put("s3.bucket.name", "nocredit");
		Object[] handlers = { new EC2Handler(plugin), new S3Handler(plugin), new EBSHandler(plugin) };
		for (Object handler : handlers) {
			try {
				// The handlers are held as Object, so join(Object, Properties) is called by
				// reflection, which wraps the thrown exception; its cause carries the message.
				handler.getClass().getMethod("join", Object.class, Properties.class).invoke(handler, null, p);
				fail(handler.getClass().getSimpleName() + " joined without credit");
			} catch (java.lang.reflect.InvocationTargetException e) {
				assertEquals("No AWS credit left to allocate resources", e.getCause().getMessage());
			}
		}
		// No bucket directory may exist, showing the S3 join checked credit before creating
		// anything.
		assertFalse(new java.io.File(System.getenv("AWS_STUB_STATE"), "s3/nocredit").exists());
	}
}
