package edu.belrivan.cs.geni.dicloud.handlers;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;
import edu.belrivan.cs.geni.dicloud.accounting.EC2Instance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import orca.shirako.plugins.config.Config;
import orca.util.PropList;

import org.apache.log4j.Logger;

/**
 * Handle allocation (join/leave) and monitoring (probe) commands for the EC2
 * resources.
 */
public class EC2Handler extends Config {

	/*
	 * Executables used to interact with EC2.
	 */
	private final static String EC2_DELETE_KEYPAIR_COMMAND = "ec2-delete-keypair";
	private final static String EC2_ADD_KEYPAIR_COMMAND = "ec2-add-keypair";
	private final static String EC2_START_INSTANCE_COMMAND = "ec2-run-instances";
	private final static String EC2_TERMINATE_INSTANCE_COMMAND = "ec2-terminate-instances";
	private final static String EC2_PROBE_COMMAND = "ec2-describe-instances";
	
	//Geni's EC2 keypair prefix
	private final static String KEY_PAIR_PREFIX = "geni_dicloud_";

	private AWSPlugin awsPlugin = null;
	
	private Logger keyPairLogger = Logger.getLogger("edu.belrivan.cs.geni.dicloud.handlers.keypair");

	/**
	 * Create an EC2 handler associated to an AWS slice
	 * 
	 * @param plugin
	 *            Slice plugin to which the handler is associated
	 */
	public EC2Handler(AWSPlugin plugin) {
		super(plugin);
		this.awsPlugin = plugin;
	}


	/**
	 * The join command is implemented as a set of calls using the ec2 command
	 * line tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>ec2.ami.id: ID of the Amazon Machine Image (AMI) to instantiate
	 * <li>ec2.instance.number: Number of AMI instances to create
	 * <li>ec2.instance.type: EC2 instance type to allocate (micro, small, large
	 * etc.)
	 * <li>aws.pk.file: User's private key file
	 * <li>aws.cert.file: User's X509 certificate file
	 * </ul>
	 * 
	 * Optional properties:
	 * <ul>
	 * <li>ec2.availability.zone: Availability zone where the resource will be
	 * allocated (e.g., us-east-1a, us-west-1a)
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
		String ami = p.getProperty("ec2.ami.id");
		String instance_nb = p.getProperty("ec2.instance.number");
		String instance_type = p.getProperty("ec2.instance.type");
		String pk = p.getProperty("aws.pk.file");
		String cert = p.getProperty("aws.cert.file");
		String region = p.getProperty("ec2.region");
		String availZone = p.getProperty("ec2.availability.zone");
		String keyName = p.getProperty("ec2.key.pair.name");

		// Check input parameters
		if (ami == null) {
			throw new MissingResourceException("Missing instance id in join",
					getClass().getName(), "ec2.ami.id");
		}
		if (instance_nb == null) {
			throw new MissingResourceException(
					"Missing number of instances to create in join", getClass()
							.getName(), "ec2.instance.number");
		}
		if (Integer.valueOf(instance_nb) != 1) {
			throw new Exception(
					"Number of EC2 instances to create currently limited to 1 in join");
		}
		if (instance_type == null) {
			throw new MissingResourceException(
					"Missing instance type to create in join", getClass()
							.getName(), "ec2.instance.type");
		}
		if (pk == null) {
			throw new MissingResourceException(
					"Missing private key file in join", getClass().getName(),
					"aws.pk.file");
		}
		if (cert == null) {
			throw new MissingResourceException(
					"Missing X509 certificate file in join", getClass()
							.getName(), "aws.cert.file");
		}

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", "join");
		
		//Create keypair if necessary
		if(keyName == null){
			keyName = KEY_PAIR_PREFIX + System.currentTimeMillis();
			result.setProperty("ec2.key.pair.name", keyName);
			createKeyPair(pk, cert, region, result, keyName);
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("Creating " + instance_nb + " instance(s) from AMI "
					+ ami);
		}

		// Each value is one argument, whatever characters it holds
		List<String> arguments = new ArrayList<String>(Arrays.asList(
				EC2_START_INSTANCE_COMMAND, "-K", pk, "-C", cert));
		if (region != null) {
			arguments.addAll(Arrays.asList("--region", region));
		}
		arguments.addAll(Arrays.asList(ami, "-m", "-n", instance_nb, "-k", keyName,
				"-t", instance_type));
		if (availZone != null) {
			arguments.addAll(Arrays.asList("-z", availZone));
		}
		String command = String.join(" ", arguments);

		// Execute ec2 command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// if ec2-run-instances succeeded
		if (status == 0) {
			String instanceId = null;
			for (String line : exec.getStdout()) {
				if (line.contains("INSTANCE")) {
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					instanceId = st.nextToken();

					// Report instance id
					result.setProperty("ec2.instance.id", instanceId);

					if (logger.isDebugEnabled()) {
						logger.debug("instance id: '" + instanceId
								+ "'");
					}
					System.out.println("instance id: '" + instanceId
							+ "'");
				}
			}

			// Log ticket delivery activity
			awsPlugin.getAwsAccouting().logActivity(
					new AWSActivity("EC2", command,
							AWSActivityPricing.getEC2InstancePrice(
									instance_type, region)
									* Double.valueOf(instance_nb), System
									.currentTimeMillis()));

			// Start monitoring activity
			awsPlugin.getAwsAccouting().startEC2Monitoring(
					new EC2Instance(instance_type, region, instanceId));

			// Set results
			result.setProperty("shirako.target.code", Integer.toString(0));
			result.setProperty("shirako.target.code.message", exec.getStdout()
					.toString());
		} else {
			prepareResultError(EC2_START_INSTANCE_COMMAND, exec, result);
		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * The leave command is implemented as a set of calls using the ec2 command
	 * line tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>ec2.instance.id: ID of the instance to terminate
	 * <li>aws.pk.file: User's private key file
	 * <li>aws.cert.file: User's X509 certificate file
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
		String instanceId = p.getProperty("ec2.instance.id");
		String pk = p.getProperty("aws.pk.file");
		String cert = p.getProperty("aws.cert.file");
		String region = p.getProperty("ec2.region");
		String keyName = p.getProperty("ec2.key.pair.name");

		// Check input parameters
		if (instanceId == null) {
			throw new MissingResourceException(
					"Missing instance id in leave", getClass().getName(),
					"ec2.ami.id");
		}
		if (pk == null) {
			throw new MissingResourceException(
					"Missing private key file in leave", getClass().getName(),
					"aws.pk.file");
		}
		if (cert == null) {
			throw new MissingResourceException(
					"Missing X509 certificate file in leave", getClass()
							.getName(), "aws.cert.file");
		}

		if (logger.isInfoEnabled()) {
			logger.info("Terminating instance " + instanceId);
		}

		List<String> arguments = new ArrayList<String>(Arrays.asList(
				EC2_TERMINATE_INSTANCE_COMMAND, "-K", pk, "-C", cert));
		if (region != null) {
			arguments.addAll(Arrays.asList("--region", region));
		}
		arguments.add(instanceId);
		String command = String.join(" ", arguments);

		// Execute ec2 command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", "leave");

		// if ec2-terminate-instances succeeded
		if (status == 0) {
			// Set results
			result.setProperty("shirako.target.code", Integer.toString(0));
			result.setProperty("shirako.target.code.message", exec.getStdout()
					.toString());
		} else {
			prepareResultError(EC2_TERMINATE_INSTANCE_COMMAND, exec, result);
		}

		//Delete keypair if necessary
		if(keyName != null && keyName.startsWith(KEY_PAIR_PREFIX)){
			deleteKeyPair(pk, cert, region, keyName);
		}
		
		// Return + notify controller
		returnResult(token, p, result);
	}

	/**
	 * The probe command is implemented as a set of calls using the ec2 command
	 * line tools.
	 * 
	 * Mandatory properties:
	 * <ul>
	 * <li>ec2.instance.id: ID of the instance to probe
	 * <li>aws.pk.file: User's private key file
	 * <li>aws.cert.file: User's X509 certificate file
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
		String instanceId = p.getProperty("ec2.instance.id");
		String pk = p.getProperty("aws.pk.file");
		String cert = p.getProperty("aws.cert.file");
		String region = p.getProperty("ec2.region");

		// Check input parameters
		if (instanceId == null) {
			throw new MissingResourceException(
					"Missing instance id in probe", getClass().getName(),
					"ec2.ami.id");
		}
		if (pk == null) {
			throw new MissingResourceException(
					"Missing private key file in probe", getClass().getName(),
					"aws.pk.file");
		}
		if (cert == null) {
			throw new MissingResourceException(
					"Missing X509 certificate file in probe", getClass()
							.getName(), "aws.cert.file");
		}

		if (logger.isInfoEnabled()) {
			logger.info("Probing instance " + instanceId);
		}

		List<String> arguments = new ArrayList<String>(Arrays.asList(
				EC2_PROBE_COMMAND, "-K", pk, "-C", cert));
		if (region != null) {
			arguments.addAll(Arrays.asList("--region", region));
		}
		String command = String.join(" ", arguments);

		// Execute ec2 command
		NativeCommandExec exec = new NativeCommandExec();
		int status = exec.executeNativeCommand(arguments, null, null, 0, false);
		debugCommandOutput(command, status, exec);

		// Start result report
		Properties result = new Properties();
		result.setProperty("shirako.target.name", AWSPlugin.TargetProbe);

		// if ec2-describe-instances succeeded
		if (status == 0) {
			boolean found = false;

			for (String line : exec.getStdout()) {
				if (!line.contains("INSTANCE") || !line.contains(instanceId)) {
					continue;
				}

				// Report the line describing the instance
				result.setProperty("shirako.target.code", Integer.toString(0));
				result.setProperty("shirako.target.code.message", line);

				// Inspect instance information
				StringTokenizer st = new StringTokenizer(line);
				int fieldNb = 0;
				String[] fields = new String[st.countTokens()];
				while (st.hasMoreTokens()) {
					fields[fieldNb++] = st.nextToken();
				}

				// Instance fields used below
				// fields[0] = INSTANCE
				// fields[1] = instance id
				// fields[2] = AMI id
				// fields[3] = public name
				// fields[4] = private name
				// fields[5] = instance state
				// fields[6] = key pair name
				// fields[8] = instance type
				// fields[9] = start time
				// fields[10] = availability zone
				// fields[14] = public IP
				// fields[15] = private IP

				// Record instance information
				result.setProperty("ec2.instance.id", fields[1]);
				result.setProperty("ec2.ami.id", fields[2]);

				// If instance is pending, everything is shifted 2 positions to
				// the left
				int indexShift = 0;
				if (line.contains("pending")) {
					indexShift = -2;
				}
				// If VM is terminated (will disappear), everything is shifted 2
				// positions to the left and no DNS entry is available
				else if (line.contains("terminated")) {
					indexShift = -2;
				} else {
					result.setProperty("ec2.public.name", fields[3
							+ indexShift]);
					result.setProperty("ec2.private.name", fields[4
							+ indexShift]);
				}
				// remaining elements are at the same position, shifted if needed
				result.setProperty("ec2.instance.state",
						fields[5 + indexShift]);
				result.setProperty("ec2.key.pair.name",
						fields[6 + indexShift]);
				result.setProperty("ec2.instance.type",
						fields[8 + indexShift]);
				result.setProperty("ec2.start.time",
						fields[9 + indexShift]);
				result.setProperty("ec2.availability.zone",
						fields[10 + indexShift]);

				// Read Public and Private IP if available
				if (fields.length >= (16 + indexShift)) {
					result.setProperty("ec2.public.ip",
							fields[14 + indexShift]);
					result.setProperty("ec2.private.ip",
							fields[15 + indexShift]);
				}

				// Everything parsed, break loop and proceed
				found = true;
				break;
			}

			if (!found) {
				// The instance was not listed in the command output
				result.setProperty("shirako.target.code", Integer.toString(-1));
				result.setProperty("shirako.exception.message",
						EC2_PROBE_COMMAND + " did not report information about AMI id " + instanceId);
				logger.info("Output of command '" + command +"' was: " + exec.getStdout());
			}
		} else {
			prepareResultError(EC2_PROBE_COMMAND, exec, result);
		}

		// Return + notify controller
		returnResult(token, p, result);
	}

	
	/**
	 * Create EC2 keypair for new VM
	 * @param pk
	 * @param cert
	 * @param region
	 * @param result
	 * @param keyName
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void createKeyPair(String pk, String cert, String region,
			Properties result, String keyName) throws IOException,
			InterruptedException {
		//Set command
		List<String> arguments = new ArrayList<String>(Arrays.asList(
				EC2_ADD_KEYPAIR_COMMAND, "-K", pk, "-C", cert));
		if (region != null) {
			arguments.addAll(Arrays.asList("--region", region));
		}
		arguments.add(keyName);
		String keypairCmd = String.join(" ", arguments);

		// Execute ec2 command
		NativeCommandExec keypair_exec = new NativeCommandExec();
		int status = keypair_exec.executeNativeCommand(arguments, null, null,
				0, false);
		if (keyPairLogger.isInfoEnabled()) {
			keyPairLogger.info("Creating keypair " + keyName);
		}
		debugCommandOutput(keypairCmd, status, keypair_exec);
		if (status == 0) {
			// Parse output and set keypair
			String keyPair = "";
			boolean firstLine = true;
			for (String line : keypair_exec.getStdout()) {
				if (firstLine) {
					firstLine = false;
					continue;
				}
				keyPair += line + "\n";
			}
			result.setProperty("ec2.key.pair", keyPair);
			keyPairLogger.info("Keypair " + keyName + " created");
		} else {
			prepareResultError(EC2_ADD_KEYPAIR_COMMAND, keypair_exec, result);
		}
	}

	/**
	 * Delete EC2 keypair
	 * @param pk
	 * @param cert
	 * @param region
	 * @param keyName
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void deleteKeyPair(String pk, String cert, String region,
			String keyName) throws IOException,
			InterruptedException {
		//Set command
		List<String> arguments = new ArrayList<String>(Arrays.asList(
				EC2_DELETE_KEYPAIR_COMMAND, "-K", pk, "-C", cert));
		if (region != null) {
			arguments.addAll(Arrays.asList("--region", region));
		}
		arguments.add(keyName);
		String keypairCmd = String.join(" ", arguments);

		// Execute ec2 command
		NativeCommandExec keypair_exec = new NativeCommandExec();
		int status = keypair_exec.executeNativeCommand(arguments, null, null,
				0, false);
		if (keyPairLogger.isInfoEnabled()) {
			keyPairLogger.info("Deleting keypair " + keyName);
		}
		debugCommandOutput(keypairCmd, status, keypair_exec);
		// the instance's own result stands: a key pair left behind does not fail the leave
		if (status != 0) {
			keyPairLogger.warn("Failed to delete keypair " + keyName + ": " + keypair_exec.getStderr());
		}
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
