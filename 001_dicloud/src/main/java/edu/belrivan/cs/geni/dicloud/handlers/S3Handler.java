package edu.belrivan.cs.geni.dicloud.handlers;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;
import edu.belrivan.cs.geni.dicloud.server.S3Proxy;

import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

import orca.shirako.plugins.config.Config;
import orca.util.PropList;

/**
 * Handle allocation (join/leave) and monitoring (probe) commands for the S3
 * buckets.
 */
public class S3Handler extends Config {

	/*
	 * Executables used to interact with S3
	 */
	private final static String S3_CREATE_BUCKET_COMMAND = "s3cmd mb";
	private final static String S3_DELETE_BUCKET_COMMAND = "s3cmd -f rb";
	private final static String S3_PROBE_BUCKET_COMMAND = "s3cmd info";

	// Underlying plugin
	private AWSPlugin awsPlugin = null;

	/**
	 * Create an S3 handler associated to a slice
	 * 
	 * @param plugin
	 *            Slice plugin to which the handler is associated
	 */
	public S3Handler(AWSPlugin plugin) {
		super(plugin);
		this.awsPlugin = plugin;
	}

	/**
	 * The join command is implemented as a set of calls using the s3 command
	 * line tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>s3.bucket.name: Name of the S3 bucket to create
	 * </ul>
	 * 
	 * Optional properties:
	 * <ul>
	 * <li>s3.location: Amazon Region in which the bucket is to be created
	 * (e.g., eu-west-1). Default is no constraint.
	 * </ul>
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

		// Process join reservation
		String bucketName = p.getProperty("s3.bucket.name");
		String region = p.getProperty("s3.location");

		// Check input parameters
		if (bucketName == null) {
			throw new MissingResourceException(
					"Missing S3 bucket name in join", getClass().getName(),
					"s3.bucket.name");
		}

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", "join");

		if (logger.isInfoEnabled()) {
			logger.info("Creating S3 bucket " + bucketName);
		}

		// Each value is one argument, whatever characters it holds
		List<String> arguments = new ArrayList<String>(Arrays.asList(S3_CREATE_BUCKET_COMMAND.split(" ")));
		if (region != null) {
			arguments.add("--bucket-location=" + region);
		}
		arguments.add("s3://" + bucketName);
		String command = String.join(" ", arguments);

		// Execute s3cmd command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// if s3cmd mb succeeded
		if (status == 0) {
			parseOutputAndSetProperties(result, exec);

			// Log bucket creation activity
			awsPlugin.getAwsAccouting().logActivity(
					new AWSActivity("S3", command,
							AWSActivityPricing.S3_PUT_OPERATION, System
									.currentTimeMillis()));

			if (logger.isInfoEnabled()) {
				logger.info("Registering S3 Proxy for " + bucketName);
			}

			// Register S3 remote proxy
			S3Proxy s3Proxy = new S3Proxy(awsPlugin, p);
			Naming.rebind(awsPlugin.getS3ProxyName(bucketName), s3Proxy);

		} else {
			prepareResultError(command, exec, result);
		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * The leave command is implemented as a set of calls using the s3 command
	 * line tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>s3.bucket.name: Name of the S3 bucket to delete
	 * </ul>
	 * 
	 * Optional properties:
	 * <ul>
	 * <li>s3.location: Amazon Region in which the bucket was created (e.g.,
	 * eu-west-1). Default is no constraint.
	 * </ul>
	 * 
	 * @param token
	 *            Ticket and lease reservation information
	 * @param p
	 *            Properties containing leave options
	 * @throws Exception
	 */
	public void leave(Object token, Properties p) throws Exception {

		// Process leave reservation
		String bucketName = p.getProperty("s3.bucket.name");
		String region = p.getProperty("s3.location");

		// Check input parameters
		if (bucketName == null) {
			throw new MissingResourceException("Missing S3 bucket name in leave",
					getClass().getName(), "s3.bucket.name");
		}

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", "leave");

		if (logger.isInfoEnabled()) {
			logger.info("Deleting S3 bucket " + bucketName);
		}

		List<String> arguments = new ArrayList<String>(Arrays.asList(S3_DELETE_BUCKET_COMMAND.split(" ")));
		if (region != null) {
			arguments.add("--bucket-location=" + region);
		}
		arguments.add("s3://" + bucketName);
		String command = String.join(" ", arguments);

		// Execute s3cmd command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// s3cmd rb failed, unless it only reported warnings
		if (status != 0 && !exec.getStderr().toString().contains("WARNING")) {
			prepareResultError(command, exec, result);
		}
		else {

			parseOutputAndSetProperties(result, exec);

			if (logger.isInfoEnabled()) {
				logger.info("De-registering S3 Proxy for " + bucketName);
			}

			try {
				Naming.unbind(awsPlugin.getS3ProxyName(bucketName));
			} catch (NotBoundException e) {
				// no proxy was bound, e.g. after a registry restart; the bucket is deleted all the same
			}

		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * The probe command is implemented as a set of calls using the s3 command line
	 * tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>s3.bucket.name: Name of the S3 bucket to probe
	 * </ul>
	 * 
	 * Optional properties:
	 * <ul>
	 * <li>s3.location: Amazon Region in which the bucket was created (e.g.,
	 * eu-west-1). Default is no constraint.
	 * </ul>
	 * 
	 * @param token
	 *            Ticket and lease reservation information
	 * @param p
	 *            Properties containing probe options
	 * @throws Exception
	 */
	public void probe(Object token, Properties p) throws Exception {

		// Process probe reservation
		String bucketName = p.getProperty("s3.bucket.name");
		String region = p.getProperty("s3.location");

		// Check input parameters
		if (bucketName == null) {
			throw new MissingResourceException(
					"Missing S3 bucket name in probe", getClass().getName(),
					"s3.bucket.name");
		}

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", AWSPlugin.TargetProbe);

		if (logger.isInfoEnabled()) {
			logger.info("Probing S3 bucket " + bucketName);
		}

		List<String> arguments = new ArrayList<String>(Arrays.asList(S3_PROBE_BUCKET_COMMAND.split(" ")));
		if (region != null) {
			arguments.add("--bucket-location=" + region);
		}
		arguments.add("s3://" + bucketName);
		String command = String.join(" ", arguments);

		// Execute s3cmd command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// if s3cmd info succeeded
		if (status == 0) {

			parseOutputAndSetProperties(result, exec);

			try {
				Naming.lookup(awsPlugin.getS3ProxyName(bucketName));
			} catch (NotBoundException e) {
				logger.info("Renewing S3 proxy for bucket " + bucketName);
				
				// Renew S3 remote proxy
				S3Proxy s3Proxy = new S3Proxy(awsPlugin, p);
				Naming.rebind(awsPlugin.getS3ProxyName(bucketName), s3Proxy);
			}

		} else {

			prepareResultError(command, exec, result);

		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * Parse output of aws commands and set associate properties
	 * 
	 * @param result
	 * @param exec
	 */
	private void parseOutputAndSetProperties(Properties result,
			NativeCommandExec exec) {
		// Report success along with the command output
		result.setProperty("shirako.target.code", Integer.toString(0));
		result.setProperty("shirako.target.code.message", exec.getStdout().toString());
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
	 * Prepare result report when an s3cmd command fails to execute successfully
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

	/**
	 * Log the command output, and warn when the command failed
	 * 
	 * @param commandName
	 * @param status
	 * @param exec
	 */
	private void debugCommandOutput(String commandName, int status,
			NativeCommandExec exec) {
		if (logger.isDebugEnabled()) {
			logger.debug(commandName + " status: " + status);
			logger.debug("stdout:" + exec.getStdout());
			logger.debug("stderr:" + exec.getStderr());
		}
		if(status != 0){
			logger.warn("Command " + commandName + " failed with error: " + exec.getStderr());
		}
	}
}
