package edu.belrivan.cs.geni.dicloud.handlers;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

import orca.shirako.plugins.config.Config;
import orca.util.PropList;

/**
 * Handle allocation (join/leave), monitoring (probe) and attachment
 * (attach/detach) commands for the EBS volumes.
 */
public class EBSHandler extends Config {

	/*
	 * Executables used to interact with EBS.
	 */
	private final static String EBS_CREATE_VOLUME_COMMAND = "ec2-create-volume";
	private final static String EBS_DELETE_VOLUME_COMMAND = "ec2-delete-volume";
	private final static String EBS_PROBE_COMMAND = "ec2-describe-volumes";
	private final static String EBS_ATTACH_VOLUME_COMMAND = "ec2-attach-volume";
	private final static String EBS_DETACH_VOLUME_COMMAND = "ec2-detach-volume";

	private AWSPlugin awsPlugin = null;

	/**
	 * Create an EBS handler associated to an AWS slice
	 * 
	 * @param plugin
	 *            Slice plugin to which the handler is associated
	 */
	public EBSHandler(AWSPlugin plugin) {
		super(plugin);
		this.awsPlugin = plugin;
	}

	/**
	 * Creates a volume.
	 * 
	 * Mandatory properties: ebs.size (in GB), ec2.availability.zone,
	 * aws.pk.file, aws.cert.file. Optional: ec2.region.
	 * 
	 * @param token
	 *            Ticket and lease reservation information
	 * @param p
	 *            Properties containing join options
	 * @throws Exception
	 */
	public void join(Object token, Properties p) throws Exception {

		// Check AWS credit
		if (!awsPlugin.getAwsAccouting().hasCreditLeft()) {
			throw new Exception("No AWS credit left to allocate resources");
		}

		String size = getMandatoryProperty(p, "ebs.size", "join");
		String availZone = getMandatoryProperty(p, "ec2.availability.zone", "join");

		Properties result = runVolumeCommand(p, "join", EBS_CREATE_VOLUME_COMMAND,
				"-s", size, "-z", availZone);

		if ("0".equals(result.getProperty("shirako.target.code"))) {
			// Log storage charge
			awsPlugin.getAwsAccouting().logActivity(
					new AWSActivity("EBS", EBS_CREATE_VOLUME_COMMAND + " " + result.getProperty("ebs.volume.id")
							+ " (" + size + " GB)",
							Double.valueOf(size) * AWSActivityPricing.EBS_STORAGE_PER_GB_PER_MONTH,
							System.currentTimeMillis()));
		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * Deletes a volume.
	 * 
	 * Mandatory properties: ebs.volume.id, aws.pk.file, aws.cert.file.
	 * Optional: ec2.region.
	 */
	public void leave(Object token, Properties p) throws Exception {
		String volume = getMandatoryProperty(p, "ebs.volume.id", "leave");
		returnResult(token, p, runVolumeCommand(p, "leave", EBS_DELETE_VOLUME_COMMAND, volume));
	}

	/**
	 * Reports the status of a volume and its attachment, if any.
	 * 
	 * Mandatory properties: ebs.volume.id, aws.pk.file, aws.cert.file.
	 * Optional: ec2.region.
	 */
	public void probe(Object token, Properties p) throws Exception {
		String volume = getMandatoryProperty(p, "ebs.volume.id", "probe");
		returnResult(token, p, runVolumeCommand(p, AWSPlugin.TargetProbe, EBS_PROBE_COMMAND, volume));
	}

	/**
	 * Attaches a volume to an instance.
	 * 
	 * Mandatory properties: ebs.volume.id, ec2.instance.id, ebs.device,
	 * aws.pk.file, aws.cert.file. Optional: ec2.region.
	 */
	public void attach(Object token, Properties p) throws Exception {
		String volume = getMandatoryProperty(p, "ebs.volume.id", "attach");
		String instance = getMandatoryProperty(p, "ec2.instance.id", "attach");
		String device = getMandatoryProperty(p, "ebs.device", "attach");
		returnResult(token, p, runVolumeCommand(p, "attach", EBS_ATTACH_VOLUME_COMMAND,
				volume, "-i", instance, "-d", device));
	}

	/**
	 * Detaches a volume from its instance.
	 * 
	 * Mandatory properties: ebs.volume.id, aws.pk.file, aws.cert.file.
	 * Optional: ec2.region.
	 */
	public void detach(Object token, Properties p) throws Exception {
		String volume = getMandatoryProperty(p, "ebs.volume.id", "detach");
		returnResult(token, p, runVolumeCommand(p, "detach", EBS_DETACH_VOLUME_COMMAND, volume));
	}

	/**
	 * Runs an EBS command with the user's credentials and region, and
	 * prepares the result report from its output.
	 * 
	 * @param p
	 *            Properties containing the command options
	 * @param target
	 *            name of the action reported
	 * @param ebsCommand
	 *            executable to run
	 * @param arguments
	 *            arguments following the credentials and region, each passed
	 *            as one argument whatever characters it holds
	 * @return result report
	 * @throws Exception
	 */
	private Properties runVolumeCommand(Properties p, String target, String ebsCommand, String... arguments)
			throws Exception {
		String pk = getMandatoryProperty(p, "aws.pk.file", target);
		String cert = getMandatoryProperty(p, "aws.cert.file", target);
		String region = p.getProperty("ec2.region");

		List<String> commandLine = new ArrayList<String>(Arrays.asList(ebsCommand, "-K", pk, "-C", cert));
		if (region != null) {
			commandLine.addAll(Arrays.asList("--region", region));
		}
		commandLine.addAll(Arrays.asList(arguments));
		String command = String.join(" ", commandLine);

		if (logger.isInfoEnabled()) {
			logger.info("Running " + command);
		}

		// Execute ec2 command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(commandLine, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", target);

		if (status == 0) {
			result.setProperty("shirako.target.code", Integer.toString(0));
			result.setProperty("shirako.target.code.message", exec.getStdout().toString());
			if (region != null) {
				result.setProperty("ec2.region", region);
			}
			parseOutputAndSetProperties(result, exec);
		} else {
			prepareResultError(ebsCommand, exec, result);
		}
		return result;
	}

	/**
	 * Reads the VOLUME and ATTACHMENT lines printed by the EBS commands
	 * 
	 * @param result
	 * @param exec
	 */
	private void parseOutputAndSetProperties(Properties result, NativeCommandExec exec) {
		for (String line : exec.getStdout()) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].equals("VOLUME")) {
				// VOLUME vol-id [size zone status creation-time]
				result.setProperty("ebs.volume.id", fields[1]);
				if (fields.length >= 6) {
					result.setProperty("ebs.status", fields[4]);
					result.setProperty("ebs.creation.time", fields[5]);
				}
			} else if (fields[0].equals("ATTACHMENT") && fields.length >= 6) {
				// ATTACHMENT vol-id instance-id device status attach-time
				result.setProperty("ebs.volume.id", fields[1]);
				result.setProperty("ec2.instance.id", fields[2]);
				result.setProperty("ebs.device", fields[3]);
				result.setProperty("ebs.attach.time", fields[5]);
				// a volume's own status, when listed, comes first and is kept
				if (result.getProperty("ebs.status") == null) {
					result.setProperty("ebs.status", fields[4]);
				}
			}
		}
	}

	/**
	 * Returns a mandatory property
	 * 
	 * @throws MissingResourceException
	 *             when the property is missing
	 */
	private String getMandatoryProperty(Properties p, String key, String action) {
		String value = p.getProperty(key);
		if (value == null) {
			throw new MissingResourceException("Missing " + key + " in " + action, getClass().getName(), key);
		}
		return value;
	}

	/**
	 * Return results to the controller
	 * 
	 * @param token
	 *            Ticket and reservation token
	 * @param p
	 *            Properties containing lease specifications
	 * @param result
	 *            Properties containing result of command execution
	 */
	private void returnResult(Object token, Properties p, Properties result) {
		// Return + notify controller
		PropList.setProperty(result, "action.sequence",
				p.getProperty("action.sequence"));
		plugin.configurationComplete(token, result);
	}

	/**
	 * Prepare result report when an ec2 command fails to execute successfully
	 * 
	 * @param command
	 * @param exec
	 * @param result
	 */
	private void prepareResultError(String command, NativeCommandExec exec,
			Properties result) {
		result.setProperty("shirako.target.code", Integer.toString(-1));
		result.setProperty("shirako.exception.message", command
				+ " execution failed");
		result.setProperty("shirako.exception.stack", exec.getStderr().toString());
	}

	private void debugCommandOutput(String commandName, int status,
			NativeCommandExec exec) {
		if (logger.isDebugEnabled()) {
			logger.debug(commandName + " status: " + status);
			logger.debug("stdout:" + exec.getStdout());
			logger.debug("stderr:" + exec.getStderr());
		}
	}
}
