/*
 * Exposes an EBSHandler over RMI, mapping create, delete, probe, attach and detach to the
 * handler's join, leave, probe, attach and detach. Each method runs the handler call and fetches
 * the plugin's configuration properties inside one synchronized block on the shared plugin.
 * Another caller locking that plugin therefore cannot run a handler step in between. The result
 * code is checked after the lock is released: "0" returns the properties. Any other value,
 * including a missing code, is logged at debug level and thrown as an Exception naming the error
 * message and stack text.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.handlers.EBSHandler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class EBSServer extends UnicastRemoteObject implements EBSInterface {

	private static final long serialVersionUID = -8956186791111264180L;
	private EBSHandler handler;
	private ShirakoPlugin plugin;
	/**
	 * Records from this class go to the logger named for EC2Server, so logging settings for that
	 * name also govern EBS messages.
	 */
	private Logger logger = Logger.getLogger(EC2Server.class);
		
	/**
	 * DiCloudServer binds an instance under this name in its registry.
	 */
	public static final String RMI_NAME_REGISTRATION = "dicloud/ebs";
	
	public EBSServer(ShirakoPlugin plugin, EBSHandler handler) throws RemoteException {
		// The no-argument UnicastRemoteObject constructor exports the object on an anonymous port
		// and throws RemoteException if export fails.
		super();
		this.plugin = plugin;
		this.handler = handler;
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EBSInterface#create(java.util.Properties)
	 */
	public Properties create(Properties p) throws Exception, RemoteException {
		// Calls share the plugin that holds the result, so each one reads its own under its lock
		Properties props;
		synchronized (plugin) {
			// The handler gets a null first argument and the request properties; its outcome is
			// read back from the plugin, not from a return value.
			this.handler.join(null, p);
		
			// check result and props
			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		String status = null;
		
		// Because the constant is on the left, a missing code counts as failure instead of
		// throwing NullPointerException.
		if("0".equals(result)) {
			
			status = props.getProperty("shirako.target.code.message");
			logger.debug("Command status: "+status);
			logger.debug("Volume id: "+props.getProperty("ebs.volume.id"));
			logger.debug("Creation time: "+props.getProperty("ebs.creation.time"));
			logger.debug("EBS Status: "+props.getProperty("ebs.status"));
			logger.debug("Region: "+props.getProperty("ec2.region"));
			
		} else {
			logger.debug("EBS create result code: "+result);
			logger.debug("Error code:"+props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:"+props.getProperty("shirako.exception.stack"));	
			// Missing error properties appear as the text null in this message.
			throw new Exception("Failed to create EBS volume ("+props.getProperty("shirako.exception.message")+" because of "+props.getProperty("shirako.exception.stack")+")");
		}

		
		return props;
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EBSInterface#delete(java.util.Properties)
	 */
	public Properties delete(Properties p)  throws Exception, RemoteException {
		Properties props;
		synchronized (plugin) {
			// Delete maps to the handler's leave.
			this.handler.leave(null, p);
		
			// check result and props
			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		
		// Only failures are logged here; a successful delete logs nothing.
		if(!"0".equals(result)) {
			logger.debug("EBS delete result code: "+result);
			logger.debug("Status: "+props.getProperty("shirako.target.code.message"));
			logger.debug("Error code:"+props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:"+props.getProperty("shirako.exception.stack"));
				
			throw new Exception("Failed to delete EBS volume ("+props.getProperty("shirako.exception.message")+" because of "+props.getProperty("shirako.exception.stack")+")");
		}
			
		
		return props;
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EBSInterface#probe(java.util.Properties)
	 */
	public Properties probe(Properties p) throws Exception, RemoteException {
		Properties props;
		synchronized (plugin) {
			// Same lock-then-read pattern as create; the success path logs the same volume fields.
			this.handler.probe(null, p);
		
			// check result and props
			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		String status = null;
		
		if("0".equals(result)) {
			
			status = props.getProperty("shirako.target.code.message");
			logger.debug("Command status: "+status);
			logger.debug("Volume id: "+props.getProperty("ebs.volume.id"));
			logger.debug("Creation time: "+props.getProperty("ebs.creation.time"));
			logger.debug("EBS Status: "+props.getProperty("ebs.status"));
			logger.debug("Region: "+props.getProperty("ec2.region"));
			
		} else {
			logger.debug("EBS Probing result code: "+result);
			logger.debug("Error code:"+props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:"+props.getProperty("shirako.exception.stack"));	
			throw new Exception("Failed to probe EBS volume ("+props.getProperty("shirako.exception.message")+" because of "+props.getProperty("shirako.exception.stack")+")");
		}

		
		return props;
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EBSInterface#attach(java.util.Properties)
	 */
	public Properties attach(Properties p) throws Exception, RemoteException {
		Properties props;
		synchronized (plugin) {
			// Attach and detach log only the command status and ebs.status on success, not the
			// volume id or times.
			this.handler.attach(null, p);
		
			// check result and props
			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		String status = null;
		
		if("0".equals(result)) {
			
			status = props.getProperty("shirako.target.code.message");
			logger.debug("Command status: "+status);
			logger.debug("EBS Status: "+props.getProperty("ebs.status"));
			
			
		} else {
			logger.debug("EBS attach result code: "+result);
			logger.debug("Error code:"+props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:"+props.getProperty("shirako.exception.stack"));	
			throw new Exception("Failed to attach EBS volume ("+props.getProperty("shirako.exception.message")+" because of "+props.getProperty("shirako.exception.stack")+")");
		}

		
		return props;
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.EBSInterface#detach(java.util.Properties)
	 */
	public Properties detach(Properties p) throws Exception, RemoteException {
		Properties props;
		synchronized (plugin) {
			// Detach follows the same pattern as attach, with its own failure message.
			this.handler.detach(null, p);
		
			// check result and props
			props = plugin.getConfigurationProperties();
		}
		String result = props.getProperty("shirako.target.code");
		String status = null;
		
		if("0".equals(result)) {
			
			status = props.getProperty("shirako.target.code.message");
			logger.debug("Command status: "+status);
			logger.debug("EBS Status: "+props.getProperty("ebs.status"));
			
			
		} else {
			logger.debug("EBS detach result code: "+result);
			logger.debug("Error code:"+props.getProperty("shirako.exception.message"));
			logger.debug("Error stack:"+props.getProperty("shirako.exception.stack"));	
			throw new Exception("Failed to detach EBS volume ("+props.getProperty("shirako.exception.message")+" because of "+props.getProperty("shirako.exception.stack")+")");
		}

		
		return props;
	}

}
