/*
 * Drives a full EC2 and S3 lifecycle with accounting enabled. It starts an RMI registry,
 * initializes the plugin, resets its accounting database and credits the initial amount. It then
 * creates an instance and a bucket, polls until the instance is running, waits two hours, and
 * releases both. Each helper calls a handler with the shared Properties and reads the outcome from
 * the plugin's configuration properties, where a "shirako.target.code" of "0" means success.
 * Values produced by join are copied from those configuration properties into p so that later
 * probe and leave calls can address the same instance.
 */
package edu.belrivan.cs.geni.dicloud.test;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.handlers.AWSPlugin;
import edu.belrivan.cs.geni.dicloud.handlers.EC2Handler;
import edu.belrivan.cs.geni.dicloud.handlers.S3Handler;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

/**
 * This program exercises the EC2 and S3 handlers with AWS accounting.
 */
public class AWSAccountingTest {

	/**
	 * Main entry point. Prints usage when fewer than two arguments are given.
	 */
	public static void main(String[] argv) {
		AWSPlugin plugin = null;
		EC2Handler ec2Handler = null;
		Properties p = null;
		AWSAccounting awsAccounting = null;
		try {
			// argv[0] is the initial credit and argv[1] the minimum credit; an optional argv[2]
			// overrides the registry port.
			if (argv.length<2) {
				System.out.println("Usage: java -cp ... edu.belrivan.cs.geni.dicloud.test.AWSAccountingTest initial_credit minimum_credit [RMI_port_number]");
				System.exit(1);
			}
			
			// Defaults to the standard registry port 1099; with arguments "100 10 2000" the
			// registry is created on port 2000 instead.
			int rmiPort = Registry.REGISTRY_PORT;
			if (argv.length>2)
				rmiPort = Integer.valueOf(argv[2]);
			LocateRegistry.createRegistry(rmiPort);
			
			plugin = new AWSPlugin();
			plugin.setLogger(Logger.getRootLogger());
			plugin.initialize();
			plugin.setRmiPort(rmiPort);
			awsAccounting = plugin.getAwsAccouting();
			// Runs before any activity is logged, so the credit recorded below is the first entry
			// after the reset.
			awsAccounting.resetDatabase();
			
			// Credit the initial amount to run
			awsAccounting.setMinimumCredit(Double.valueOf(argv[1]));
			// With argv[0] "100" this logs a payment described "Credit 100" with amount 100.0 at
			// the current time; a non-numeric argument throws NumberFormatException into the outer
			// catch.
			awsAccounting.logActivity(new AWSActivity("Payment", "Credit "+argv[0], Double.valueOf(argv[0]), System.currentTimeMillis()));
			
			ec2Handler = new EC2Handler(plugin);
			ec2Handler.initialize();
			
			S3Handler s3Handler = new S3Handler(plugin);
			s3Handler.initialize();
			
			p = new Properties();
			p.put("aws.cert.file", "/home/user/ec2/keys/cert-EXAMPLEKEYID.pem");
			p.put("aws.pk.file", "/home/user/ec2/keys/pk-EXAMPLEKEYID.pem");
			p.put("ec2.ami.id", "ami-78f21911");
			p.put("ec2.instance.number", "1");
			p.put("ec2.instance.type", "m1.small");
			p.put("ec2.region", "us-east-1");
			p.put("ec2.availability.zone", "us-east-1a");
			
			ec2_join(p, plugin, ec2Handler);
			// ec2_join has already thrown if creation failed; here the instance id written by the
			// join is copied into p so that probe and leave refer to the new instance.
			p.put("ec2.instance.id", plugin.getConfigurationProperties().get("ec2.instance.id"));
			
			p.put("s3.bucket.name", "geni-dicloud-gec8demo");
			// s3_join prints failures without throwing, so the run continues even when the bucket
			// is not created.
			s3_join(p, plugin, s3Handler);
			
			// Polls every 10 seconds until the status contains "running"; a failed probe throws
			// and leaves through the outer catch, skipping both release steps.
			while(!ec2_probe(p, plugin, ec2Handler)) {
				Thread.sleep(10000);
			}
	
			System.out.println("Connect to the instance. Sleeping for 120 minutes");
			// 7,200,000 ms is 120 minutes.
			Thread.sleep(7200000);

			// A failed bucket deletion throws to the outer catch before the EC2 release below
			// runs.
			s3_leave(p, plugin, s3Handler);

			// Inner try so a failed termination is only reported on stderr and does not reach the
			// outer stack-trace handler.
			try {
				p.put("ec2.key.pair.name", plugin.getConfigurationProperties().get("ec2.key.pair.name"));
				ec2_leave(p, plugin, ec2Handler);
			} catch(Exception e) {
				System.err.println("Failed to free EC2 instance "+e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Null when the run failed before the plugin handed out its accounting object.
			if (awsAccounting != null)
				awsAccounting.shutdown();
		}
	}

	/**
	 * Any result other than "0", including a missing code, throws; "0".equals avoids a
	 * NullPointerException when the property is absent.
	 */
	private static void ec2_join(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
		handler.join(null, p);
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		if ("0".equals(result)) {
			System.out.println("Key pair: " + props.getProperty("ec2.key.pair.name") + ".pem\n" + props.getProperty("ec2.key.pair") + "\n");
			System.out.println("AMI status: " + props.getProperty("shirako.target.code.message"));
		} else {
			System.out.println("EC2 Join result code: " + result);
			System.out.println("Error code:" + props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to create EC2 instance");
		}
	}

	/**
	 * Returns true only when the probe succeeded and its status message contains "running"; a
	 * non-zero or missing code throws instead of returning false.
	 */
	private static boolean ec2_probe(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
		handler.probe(null, p);
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		String status=null;
		if ("0".equals(result)) {
			status = props.getProperty("shirako.target.code.message");
			System.out.println("AMI status: " + status);
			System.out.println("Instance id: " + props.getProperty("ec2.instance.id"));
			System.out.println("AMI id: "+props.getProperty("ec2.ami.id"));
			System.out.println("Public name: "+props.getProperty("ec2.public.name"));
			System.out.println("Private name: "+props.getProperty("ec2.private.name"));
			System.out.println("Public IP: "+props.getProperty("ec2.public.ip"));
			System.out.println("Private IP: "+props.getProperty("ec2.private.ip"));
			System.out.println("Instance state: "+props.getProperty("ec2.instance.state"));
			System.out.println("Instance type: "+props.getProperty("ec2.instance.type"));
			System.out.println("Key pair: "+props.getProperty("ec2.key.pair.name"));
			System.out.println("Start time: "+props.getProperty("ec2.start.time"));
			System.out.println("Availability zone: "+props.getProperty("ec2.availability.zone"));
			return (status!=null && status.contains("running"));
		} else {
			System.out.println("EC2 Probing result code: " + result);
			System.out.println("Error code:" + props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to probe EC2 instance");
		}
	}

	/**
	 * Throws on any result other than "0", printing the status and exception details from the
	 * configuration properties first.
	 */
	private static void ec2_leave(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
	    handler.leave(null, p);
	    Properties props = plugin.getConfigurationProperties();
	    String result = props.getProperty("shirako.target.code");
		if (!"0".equals(result)) {
			System.out.println("EC2 Leave result code: " + result);
			System.out.println("Status: " + props.getProperty("shirako.target.code.message"));
			System.out.println("Error code:" + props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to terminate EC2 instance");
	    }
	}

	/**
	 * Unlike the other helpers, this one only prints a failed result and returns normally.
	 */
	private static void s3_join(Properties p, ShirakoPlugin plugin, S3Handler handler) throws Exception {
		handler.join(null, p);
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		if (!"0".equals(result)) {
			System.out.println("S3 Join result code: " + result);
			System.out.println("command status: " + props.getProperty("shirako.target.code.message"));
			System.out.println("Error code:" + props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:" + props.getProperty("shirako.exception.stack"));
		}
	}

	/**
	 * Throws on any result other than "0" after printing the status and exception details.
	 */
	private static void s3_leave(Properties p, ShirakoPlugin plugin, S3Handler handler) throws Exception {
		    handler.leave(null, p);
		    Properties props = plugin.getConfigurationProperties();
		    String result = props.getProperty("shirako.target.code");
			if (!"0".equals(result)) {
				System.out.println("S3 Leave result code: " + result);
				System.out.println("Status: " + props.getProperty("shirako.target.code.message"));
				System.out.println("Error code:" + props.getProperty("shirako.exception.message"));
				System.out.println("Error stack:" + props.getProperty("shirako.exception.stack"));
				throw new Exception("Failed to delete s3 bucket");
		    }
	}
}
