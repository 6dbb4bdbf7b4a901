/*
 * Serves remote requests to start, stop and describe an instance by handing each request to an
 * EC2Handler. The handler reports its result through the shared plugin's configuration properties
 * rather than by a return value. Each method holds the plugin's monitor while it calls the handler
 * and fetches those properties. It then checks "shirako.target.code": "0" returns the properties
 * to the caller, and anything else is logged and thrown as an Exception.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.handlers.EC2Handler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class EC2Server extends UnicastRemoteObject implements EC2Interface {
	private static final long serialVersionUID = 2142294012470342202L;

	/**
	 * Carries out the work: join, leave and probe are each called with null as the first argument.
	 */
	private EC2Handler handler;
	/**
	 * Used both as the lock around each handler call and as the source of the result properties.
	 */
	private ShirakoPlugin plugin;
	private Logger logger = Logger.getLogger(EC2Server.class);
	public static final String RMI_NAME_REGISTRATION = "dicloud/ec2";
	
	/**
	 * The implicit UnicastRemoteObject constructor exports this object, which is why construction
	 * can throw RemoteException.
	 */
	public EC2Server(ShirakoPlugin plugin, EC2Handler handler) throws RemoteException {
		this.plugin = plugin;
		this.handler = handler;
	}
	
	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EC2Interface#describeInstance(java.util.Properties)
	 */
	public Properties describeInstance(Properties p) 
	throws Exception, RemoteException {
		// Calls share the plugin that holds the result, so each one reads its own under its lock
		Properties props;
		synchronized (plugin) {
			handler.probe(null, p);
		
			props = plugin.getConfigurationProperties();
		}
		// Written as "0".equals so a missing code, where getProperty gives null, counts as failure
		// instead of throwing NullPointerException.
		String result = props.getProperty("shirako.target.code");
		String status = null;
		if ("0".equals(result)) {
			status = props.getProperty("shirako.target.code.message");
			logger.debug("AMI status: " + status);
			logger.debug("Instance id: " + props.getProperty("ec2.instance.id"));
			logger.debug("AMI id: " + props.getProperty("ec2.ami.id"));			
			logger.debug("Public name: " + props.getProperty("ec2.public.name"));
			logger.debug("Private name: " + props.getProperty("ec2.private.name"));
			logger.debug("Public IP: " + props.getProperty("ec2.public.ip"));
			logger.debug("Private IP: " + props.getProperty("ec2.private.ip"));
			logger.debug("Instance state: " + props.getProperty("ec2.instance.state"));
			logger.debug("Instance type: " + props.getProperty("ec2.instance.type"));			
			logger.debug("Key pair: " + props.getProperty("ec2.key.pair.name"));
			logger.debug("Start time: " + props.getProperty("ec2.start.time"));
			logger.debug("Availability zone: " + props.getProperty("ec2.availability.zone"));
		} else {
			logger.debug("EC2 Probing result code: " + result);
			logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));
			// On failure the properties are not returned, and the remote caller gets this
			// Exception with the handler's message and stack text.
			throw new Exception("Failed to probe EC2 instance (" +
					props.getProperty("shirako.exception.message") + "because of " +
					props.getProperty("shirako.exception.stack") + ")");
		}
		
		return props;
	}
	
	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EC2Interface#startInstance(java.util.Properties)
	 */
	public Properties startInstance(Properties p) 
	throws Exception, RemoteException {
		Properties props;
		// Same lock, call and read pattern as describeInstance, but through join.
		synchronized (plugin) {
			handler.join(null, p);

			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		// On success only the key pair name, with ".pem" added, and the status message are logged.
		if ("0".equals(result)) {
			logger.debug("Key pair: " + props.getProperty("ec2.key.pair.name") 
					+ ".pem");
			logger.debug("AMI status: " + props.getProperty("shirako.target.code.message"));
		} else {
			logger.debug("EC2 Join result code: " + result);
			logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to create EC2 instance (" +
					props.getProperty("shirako.exception.message") + "because of " +
					props.getProperty("shirako.exception.stack") + ")");
		}
		
		return props;
	}
	
	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EC2Interface#stopInstance(java.util.Properties)
	 */
	public Properties stopInstance(Properties p) 
	throws Exception, RemoteException {
		Properties props;
		synchronized (plugin) {
			// leave is called under the plugin lock so the properties read next belong to this
			// call.
			handler.leave(null, p);

			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		// Only failure is logged; a successful stop returns the properties without logging.
		if (!"0".equals(result)) {
			logger.debug("EC2 Leave result code: " + result);
			logger.debug("Status: " + props.getProperty("shirako.target.code.message"));
			logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to terminate EC2 instance (" +
					props.getProperty("shirako.exception.message") + "because of " +
					props.getProperty("shirako.exception.stack") + ")");
		}
		
		return props;
	}
}
