package edu.belrivan.cs.geni.dicloud.accounting;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * EC2 stuff
 * 
 * EC2: Network In, Network Out, Disk Read, Disk Write, Hourly Usage

aws ec2 monitoring interface:
mon-get-stats NetworkIn --namespace "AWS/EC2" --statistics "Sum"
mon-get-stats NetworkOut --namespace "AWS/EC2" --statistics "Sum"
mon-get-stats DiskReadOps --namespace "AWS/EC2" --statistics "Sum"
mon-get-stats DiskWriteOps --namespace "AWS/EC2" --statistics "Sum"

aws ec2 interface
ec2-describe-instances   // list instances with their status
ec2-terminate-instances  // terminate instances
 */
public class EC2MonitoringThread extends Thread
{
	/**
	 * Logger
	 */
	private Logger logger = Logger.getLogger(AWSAccounting.class);

	/**
	 * Network in monitoring command
	 */
	private static final String EC2_NETWORK_IN_MONITORING_COMMAND = "mon-get-stats NetworkIn --namespace \"AWS/EC2\" --statistics \"Sum\"";
	
	/**
	 * Network out monitoring command
	 */
	private static final String EC2_NETWORK_OUT_MONITORING_COMMAND = "mon-get-stats NetworkOut --namespace \"AWS/EC2\" --statistics \"Sum\"";
	
	/**
	 * Disk read monitoring command
	 */
	private static final String EC2_DISK_READ_MONITORING_COMMAND = "mon-get-stats DiskReadOps --namespace \"AWS/EC2\" --statistics \"Sum\"";
	
	/**
	 * Disk write monitoring command
	 */
	private static final String EC2_DISK_WRITE_MONITORING_COMMAND = "mon-get-stats DiskWriteOps --namespace \"AWS/EC2\" --statistics \"Sum\"";
	
	/**
	 * Command that retrieves the status of EC2 instances
	 */
	private static final String EC2_PROBE_COMMAND = "ec2-describe-instances";
	
	/**
	 * Command that terminates an EC2 instance
	 */
	private static final String EC2_TERMINATE_COMMAND = "ec2-terminate-instances";
	
	/**
	 * Parent accounting module
	 */
	private AWSAccounting awsAccounting;

	/**
	 * Set of monitored EC2 instances
	 */
	private ArrayList<EC2Instance> activeInstances = new ArrayList<EC2Instance>();
	
	/**
	 * Time of the data retrieved during last call to monitoring commands
	 */
	private StringBuffer netInTime = new StringBuffer(19);
	
	/**
	 * Time of the data retrieved during last call to monitoring commands
	 */
	private StringBuffer netOutTime = new StringBuffer(19);
	
	/**
	 * Time of the data retrieved during last call to monitoring commands
	 */
	private StringBuffer diskReadTime = new StringBuffer(19);
	
	/**
	 * Time of the data retrieved during last call to monitoring commands
	 */
	private StringBuffer diskWriteTime = new StringBuffer(19);
	
	/**
	 * True if the thread was killed
	 */
	private boolean killed = false;
	
	
	/**
	 * Constructor
	 * @param awsAccounting
	 */
	public EC2MonitoringThread(AWSAccounting awsAccounting)
	{
		super("EC2 Monitoring Thread");
		this.awsAccounting = awsAccounting;
	}

	@Override
	public void run()
	{
		double value;
		
		// Repeat until killed
		while (!this.killed)
		{
			// 1. Check Network Traffic
			logger.info("Checking network activity of EC2 instances");
			
			// 1a. Network In
			try {
				value = this.runMonitoringCommand(EC2_NETWORK_IN_MONITORING_COMMAND, this.netInTime);
				if (value > 0) {
					// Log transfer
					awsAccounting.logActivity(new AWSActivity("EC2", "Network In", (value/(1024*1024*1024)) * AWSActivityPricing.EC2_NETWORK_IN_PER_GB, System.currentTimeMillis()));
				}
			} catch (Exception e) {
				logger.error("Monitoring command failed", e);
			}

			// 1b. Network Out
			try {
				value = this.runMonitoringCommand(EC2_NETWORK_OUT_MONITORING_COMMAND, this.netOutTime);
				if (value > 0) {
					// Log transfer
					awsAccounting.logActivity(new AWSActivity("EC2", "Network Out", (value/(1024*1024*1024)) * AWSActivityPricing.EC2_NETWORK_OUT_PER_GB, System.currentTimeMillis()));
				}
			} catch (Exception e) {
				logger.error("Monitoring command failed", e);
			}
			
			// 1c. Disk read
			logger.info("Checking disk activity of EC2 instances");
			try {
				value = this.runMonitoringCommand(EC2_DISK_READ_MONITORING_COMMAND, this.diskReadTime);
				if (value > 0) {
					// Log disk operations
					awsAccounting.logActivity(new AWSActivity("EC2", "Disk read", (value/(1000000)) * AWSActivityPricing.EBS_IO_PER_MILLION, System.currentTimeMillis()));
				}
			} catch (Exception e) {
				logger.error("Monitoring command failed", e);
			}

			// 1d. Disk write
			try {
				value = this.runMonitoringCommand(EC2_DISK_WRITE_MONITORING_COMMAND, this.diskWriteTime);
				if (value > 0) {
					// Log disk operations
					awsAccounting.logActivity(new AWSActivity("EC2", "Disk write", (value/(1000000)) * AWSActivityPricing.EBS_IO_PER_MILLION, System.currentTimeMillis()));
				}
			} catch (Exception e) {
				logger.error("Monitoring command failed", e);
			}
			
			// 2. Hourly usage of EC2 instances
			logger.info("Checking EC2 instances hourly usage");
			synchronized (this)
			{
				long now = System.currentTimeMillis();
				Iterator<EC2Instance> itr = this.activeInstances.iterator();
				while (itr.hasNext())
				{
					EC2Instance i = itr.next();
					if ((now - i.getLastBilledTime()) >= (3600*1000))
					{
						// First, check if instance still exists
						// Each value is one argument, whatever characters it holds
						List<String> arguments = new ArrayList<String>(Arrays.asList(EC2_PROBE_COMMAND));
						if (i.getRegion() != null) arguments.addAll(Arrays.asList("--region", i.getRegion()));
						arguments.add(i.getInstanceId());
						String command = String.join(" ", arguments);
						
						NativeCommandExec exec = new NativeCommandExec();
						int status = -1;
						try {
							status = exec.executeNativeCommand(arguments, null, null, 0, false);
						} catch (Exception ex) {
							logger.error("Failed to get instance " + i.getInstanceId() + " status", ex);
						}
				        this.debugCommandOutput(command, status, exec);
				        
				        boolean active = false;
				        if (status == 0)
				        {
				        	ArrayList<String> output = exec.getStdout();
					        for (String s : output)
					        {
					        	if (s.contains("INSTANCE"))
					        	{
					        		// Instance still exists! 
					        		// Let's find its status (terminated or running?)
					        		// A terminated instance has no hostnames, so its state is
					        		// not at the position it has for a running one
					        		if (s.contains("terminated"))
					        		{
					        			itr.remove();
					        		}
					        		else
					        		{
					        			active = true;
					        		}
					        	}
					        }
				        }
				        
				        // Now bill for the last hour
				        if (active)
				        {
				        	try {
								awsAccounting.logActivity(
										new AWSActivity("EC2", "Hourly usage", 
												AWSActivityPricing.getEC2InstancePrice(i.getInstanceType(), i.getRegion()), 
												now));
								i.setLastBilledTime(now - ((now - i.getLastBilledTime()) - (3600*1000)));
							} catch (Exception e) {
								logger.error("Failed to log new hour usage for instance " + i.getInstanceId(), e);
							}
				        }
					}
				}
			}
				
			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Executes the specified monitoring command and sets the proper start time in the command.
	 * Column one of the result has the date, column two has the time and column three has the value.
	 * This function returns the total of the values found in column three.
	 * @param command Command to run
	 * @param startTime Start time of the result (time of each line of the result is returned in this parameter)
	 * @return The total of the values found in column 3.
	 */
	private double runMonitoringCommand(String command, StringBuffer startTime) throws Exception
	{	
		double result = 0;
		NativeCommandExec exec = new NativeCommandExec();
		try
		{
			if (startTime.length() > 0) {
				command += "  --start-time " + startTime;
			}
			int status = exec.executeNativeCommand(command, null, null, 0, false);
	        this.debugCommandOutput(command, status, exec);
			if (status == 0)
			{
		        ArrayList<String> output = exec.getStdout();
		        for (String s : output)
		        {
		            StringTokenizer st = new StringTokenizer(s);
		            String time = st.nextToken() + "T" + st.nextToken();
		            if (!time.equals(startTime.toString())) {
		            	startTime.delete(0, startTime.length());
		            	startTime.append(time);
		            	result += new Double(st.nextToken()).doubleValue();
		            }
		        }
			}
			else
			{
				String msg = "Monitoring command " + command + " was not succesful";
				logger.warn(msg);
				throw new Exception(msg);
			}
		} catch (Exception e) {
			logger.warn("Error while executing command " + command, e);
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Terminate all active EC2 resources
	 */
	public synchronized void terminateActiveResources()
	{
		// Terminate all instances
		Iterator<EC2Instance> etr = this.activeInstances.iterator();
		while (etr.hasNext())
		{
			EC2Instance ec2Instance = etr.next();
			
			List<String> arguments = new ArrayList<String>(Arrays.asList(EC2_TERMINATE_COMMAND));
	        if (ec2Instance.getRegion() != null) arguments.addAll(Arrays.asList("--region", ec2Instance.getRegion()));
			arguments.add(ec2Instance.getInstanceId());
			String command = String.join(" ", arguments);
			if (logger.isInfoEnabled()) {
				logger.info("Terminating instance " + ec2Instance.getInstanceId());
			}
			
			NativeCommandExec exec = new NativeCommandExec();
			try
			{
				int status = exec.executeNativeCommand(arguments, null, null, 0, false);
				this.debugCommandOutput(command, status, exec);
			} catch (Exception e) {
				logger.warn("Error while terminating instance " + ec2Instance.getInstanceId(), e);
			}
		}
		
		this.killed = true;
	}
	
	/**
	 * Adds an EC2 instance to the monitored set
	 * @param i EC2 instance information
	 */
	public synchronized void addInstance(EC2Instance i)
	{
		this.activeInstances.add(i);
	}
	
	/**
	 * Debug command output
	 * @param commandName Command (for users understanding)
	 * @param status Command exit code
	 * @param exec Command executor
	 */
	private void debugCommandOutput(String commandName, int status, NativeCommandExec exec)
	{
		if (logger.isDebugEnabled()) {
			logger.debug(commandName + " status: " + status);
			logger.debug("stdout:" + exec.getStdout());
			logger.debug("stderr:" + exec.getStderr());
		}
		if (status != 0)
		{
			System.err.println("Command: " + commandName);
			System.out.println("stdout:" + exec.getStdout());
			System.out.println("stderr:" + exec.getStderr());
		}
	}
}
