/*
 * Drives the EBS handler end to end from a command-line main. It fills one Properties object with
 * credential file paths, region, zone and a volume size, then joins to create a volume, probes it
 * six times, and leaves to delete it. Each step calls the handler with a null token and reads the
 * outcome back from the plugin's configuration properties. A step throws when the result code is
 * not "0".
 */
package edu.belrivan.cs.geni.dicloud.handlers;

import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class TestEBSHandler {

	public static void main(String[] args) {
		// Prepare properties
		Properties p = new Properties();

		p.put("aws.cert.file",
				"/home/user/ec2/keys/cert-EXAMPLE.pem");
		p.put("aws.pk.file",
				"/home/user/ec2/keys/pk-EXAMPLE.pem");
		p.put("ec2.region", "us-east-1");
		p.put("ec2.availability.zone", "us-east-1a");

		p.put("ebs.size", "1");

		try {

			// Initialize resources
			AWSPlugin plugin = new AWSPlugin();
			plugin.setLogger(Logger.getRootLogger());
			plugin.initialize();

			EBSHandler handler = new EBSHandler(plugin);
			handler.initialize();

			ebs_join(p, plugin, handler);
			// Probe and leave receive only p, so the volume id reported by the join is copied into
			// it first; Properties rejects a null value, so a join reporting no id would throw
			// here.
			p.put("ebs.volume.id",
					plugin.getConfigurationProperties().get("ebs.volume.id"));

			// the volume is deleted even when a probe fails
			try {
				// Each probe is followed by a 10 second sleep, so the loop spans about a minute; a
				// failed probe throws out of the loop, and the finally block still runs leave.
				for (int i = 0; i < 6; i++) {
					ebs_probe(p, plugin, handler);
					Thread.sleep(10 * 1000);
				}
			} finally {
				ebs_leave(p, plugin, handler);
			}

		} catch (Exception e) {
			// Any failure, including one thrown by a step, ends in a printed stack trace and main
			// returns normally.
			e.printStackTrace();
		}

	}

	private static void ebs_join(Properties p, ShirakoPlugin plugin,
			EBSHandler handler) throws Exception {
		handler.join(null, p);

		// Check results
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Join result code: " + result);
		System.out.println("command status: "
				+ props.getProperty("shirako.target.code.message"));
		System.out
				.println("Error code:" + props.getProperty("shirako.exception.message"));
		System.out
				.println("Error stack:" + props.getProperty("shirako.exception.stack"));
		// Comparing against the "0" literal makes a missing result code (null) count as failure
		// instead of throwing a NullPointerException.
		if (!"0".equals(result)) {
			throw new Exception("Failed to create EBS volume");
		}

		System.out.println("Volume ID: " + props.getProperty("ebs.volume.id"));
		System.out.println("Volume status: " + props.getProperty("ebs.status"));
		System.out.println("Creation time: "
				+ props.getProperty("ebs.creation.time"));
	}

	private static void ebs_probe(Properties p, ShirakoPlugin plugin,
			EBSHandler handler) throws Exception {

		handler.probe(null, p);

		// Check results
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Probing result code: " + result);
		if ("0".equals(result)) {
			System.out
					.println("Volume ID: " + props.getProperty("ebs.volume.id"));
			System.out.println("Volume status: "
					+ props.getProperty("ebs.status"));
			System.out.println("Creation time: "
					+ props.getProperty("ebs.creation.time"));
			System.out.println("Region: " + props.getProperty("ec2.region"));

		} else {
			System.out
					.println("Error code:" + props.getProperty("shirako.exception.message"));
			System.out
					.println("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to probe EBS volume");
		}
	}

	private static void ebs_leave(Properties p, ShirakoPlugin plugin,
			EBSHandler handler) throws Exception {
		handler.leave(null, p);

		// Check results
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Leave result code: " + result);
		System.out.println("Status: " + props.getProperty("shirako.target.code.message"));
		System.out
				.println("Error code:" + props.getProperty("shirako.exception.message"));
		System.out
				.println("Error stack:" + props.getProperty("shirako.exception.stack"));
		if (!"0".equals(result)) {
			throw new Exception("Failed to delete EBS volume");
		}
	}

}
