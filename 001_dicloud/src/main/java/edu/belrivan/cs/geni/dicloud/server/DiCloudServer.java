/*
 * Starts an RMI registry on the port given in a properties file and binds this server, the
 * accounting object and EC2, S3 and EBS remote servers, all built on one AWSPlugin. The main
 * thread then waits on sleepObject until a remote shutdown() call sets quit and notifies it. After
 * that the accounting object is shut down and main exits the JVM.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;
import edu.belrivan.cs.geni.dicloud.handlers.AWSPlugin;
import edu.belrivan.cs.geni.dicloud.handlers.EBSHandler;
import edu.belrivan.cs.geni.dicloud.handlers.EC2Handler;
import edu.belrivan.cs.geni.dicloud.handlers.S3Handler;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DiCloudServer extends UnicastRemoteObject implements DiCloudServerInterface {

	private static final long serialVersionUID = -3032210214045048346L;

	public static final String RMI_NAME_REGISTRATION = "dicloud/server";
	
	private static Logger logger = Logger.getRootLogger();
	
	/**
	 * Set only by shutdown(); the wait loop rechecks it after every wakeup, so a spurious wakeup
	 * does not end the server.
	 */
	private boolean quit;
	
	/**
	 * Monitor on which startServer waits and shutdown notifies.
	 */
	private Object sleepObject = new Object();
	
	public DiCloudServer() throws RemoteException {
		quit = false;
	}

	public static void main(String[] args) {
		
		if(args.length<1) {
			System.out.println("Usage: java -cp ... edu.belrivan.cs.geni.dicloud.server.DiCloudServer dicloud.properties");
			System.exit(1);
		}
		
		DiCloudServer dicloudServer;
		try {
			dicloudServer = new DiCloudServer();
			// Blocks until shutdown() is called remotely or startup fails.
			dicloudServer.startServer(args[0]);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// the exported RMI objects and registry would keep serving otherwise
		System.exit(0);
	}
	
	private void startServer(String propFile) {
		
		Properties diCloudProperties =  new Properties();
		AWSPlugin awsPlugin = null;
		EC2Handler ec2Handler = null;
		AWSAccounting awsAccouting = null;
		
		try {
			
			// load properties
			logger.info("Reading properties from "+propFile);
			try (FileInputStream in = new FileInputStream(new File(propFile))) {
				diCloudProperties.load(in);
			}
			
			// create rmi registry
			String rmiPortString = diCloudProperties.getProperty("rmi.port.number");
			// Defaults to the standard registry port 1099; a non-numeric rmi.port.number throws
			// NumberFormatException, which the catch below turns into a failed startup.
			int rmiPort = Registry.REGISTRY_PORT;
			if(rmiPortString != null)
				rmiPort = Integer.valueOf(rmiPortString);
			
			logger.info("Starting RMI registry on port "+rmiPort);
			Registry registry = LocateRegistry.createRegistry(rmiPort);
			
			// register ourselves in rmi
			logger.info("Registering DiCloud server");
			// rebind replaces any object already bound under the same name.
			registry.rebind(RMI_NAME_REGISTRATION, this);
			
			// create our own Shirako plugin 
			awsPlugin  = new AWSPlugin();
			awsPlugin.setLogger(logger);
			awsPlugin.initialize();
			awsPlugin.setRmiPort(rmiPort);
			awsAccouting = awsPlugin.getAwsAccouting();
			// When the property is absent the minimum credit is 0.0; a value such as "5" becomes
			// 5.0.
			String minimumCreditString = diCloudProperties.getProperty("aws.minimum.credit");
			if(minimumCreditString != null)
				awsAccouting.setMinimumCredit(Double.valueOf(minimumCreditString));
			else
				awsAccouting.setMinimumCredit(0.0);
			
			
			// register AWS accouting service
			logger.info("Registering AWS accouting service");
			registry.rebind(AWSAccounting.RMI_NAME_REGISTRATION, awsAccouting);
			
			// register EC2 handler
			logger.info("Registering EC2 handler");
			ec2Handler = new EC2Handler(awsPlugin);
			ec2Handler.initialize();
			// The EC2, S3 and EBS handlers and servers all share awsPlugin; EBSServer locks that
			// plugin around each handler call and result read.
			EC2Server ec2Server = new EC2Server(awsPlugin, ec2Handler);
			registry.rebind(EC2Server.RMI_NAME_REGISTRATION, ec2Server);
			
			// register S3 handler
			logger.info("Registering S3 handler");
			S3Handler s3handler = new S3Handler(awsPlugin);
			s3handler.initialize();
			S3Server s3Server = new S3Server(awsPlugin, s3handler);
			registry.rebind(S3Server.RMI_NAME_REGISTRATION, s3Server);
			
			// register EBS handler
			logger.info("Registering EBS handler");
			EBSHandler ebshandler = new EBSHandler(awsPlugin);
			ebshandler.initialize();
			EBSServer ebsServer = new EBSServer(awsPlugin, ebshandler);
			registry.rebind(EBSServer.RMI_NAME_REGISTRATION, ebsServer);
			
			logger.info("Waiting for console connections");
			synchronized(sleepObject) {
				// The flag is checked under the lock before each wait, so a shutdown that arrives
				// before waiting begins still ends the loop.
				while(!quit) {
					sleepObject.wait();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after shutdown or any startup failure, but only once the plugin has supplied
			// the accounting object.
			if(awsAccouting != null)
				awsAccouting.shutdown();
		}
		
		
	}

	/* (non-Javadoc)
	 * @see edu.belrivan.cs.geni.dicloud.server.DiCloudServerInterface#shutdown()
	 */
	@Override
	public void shutdown() throws RemoteException {
		logger.info("Received a shutdown request. Terminating accounting services...");
		// The flag is set before notifying so the woken loop sees it and exits.
		this.quit = true;
		
		synchronized (sleepObject) {
			sleepObject.notifyAll();
		}
	}

}
