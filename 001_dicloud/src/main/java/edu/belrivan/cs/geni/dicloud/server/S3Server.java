/*
 * Remote S3 bucket service that turns create, delete and probe calls into join, leave and probe
 * calls on an S3Handler. It reads each outcome from the Shirako plugin's configuration properties.
 * Every call runs the handler and reads those properties under the plugin's lock, then checks
 * shirako.target.code. It either returns the properties, or logs the failure details at debug
 * level and throws.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.handlers.S3Handler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class S3Server extends UnicastRemoteObject implements S3Interface {

    private static final long serialVersionUID = 1985829220648345329L;

    /**
     * Does the bucket work; its results arrive through the plugin's configuration properties
     * rather than as return values.
     */
    private S3Handler handler;

    /**
     * Holds each call's outcome and serves as the lock that keeps calls from overlapping.
     */
    private ShirakoPlugin plugin;

    private Logger logger = Logger.getLogger(S3Server.class);

    public final static String RMI_NAME_REGISTRATION = "dicloud/s3";

    /**
     * @param plugin
     * @param handler
     * @throws RemoteException
     */
    public S3Server(ShirakoPlugin plugin, S3Handler handler) throws RemoteException {
        super();
        this.plugin = plugin;
        this.handler = handler;
    }

    /* (non-Javadoc)
     * @see edu.belrivan.cs.geni.dicloud.server.S3Interface#create(java.util.Properties)
     */
    public Properties create(Properties p) throws Exception, RemoteException {

        // The outcome is read from the plugin's properties after join, so these two steps must
        // stay in this order.
        // Calls share the plugin that holds the result, so each one reads its own under its lock
        Properties props;
        synchronized (plugin) {
            handler.join(null, p);

            props = plugin.getConfigurationProperties();
        }
        // Only the exact code "0" counts as success; a missing code is null and is treated as a
        // failure.
        String result = props.getProperty("shirako.target.code");
        if (!"0".equals(result)) {

            logger.debug("S3 Join result code: " + result);
            logger.debug("command status: " + props.getProperty("shirako.target.code.message"));
            logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
            logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));

            // The exception carries the stack text from the properties, so the remote caller sees
            // why the handler failed.
            throw new Exception("Failed to create s3 bucket (" + props.getProperty("shirako.exception.stack") + ")");

        }

        // The returned set is the one read under the lock, so it carries this call's result code.
        return props;

    }

    /* (non-Javadoc)
     * @see edu.belrivan.cs.geni.dicloud.server.S3Interface#delete(java.util.Properties)
     */
    public Properties delete(Properties p) throws Exception, RemoteException {

        // Uses the same lock-then-read sequence as create, with leave doing the removal.
        Properties props;
        synchronized (plugin) {
            handler.leave(null, p);

            props = plugin.getConfigurationProperties();
        }
        String result = props.getProperty("shirako.target.code");
        if (!"0".equals(result)) {

            logger.debug("S3 Leave result code: " + result);
            logger.debug("Status: " + props.getProperty("shirako.target.code.message"));
            logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
            logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));

            throw new Exception("Failed to delete s3 bucket (" + props.getProperty("shirako.exception.stack") + ")");

        }

        return props;

    }

    /* (non-Javadoc)
     * @see edu.belrivan.cs.geni.dicloud.server.S3Interface#probe(java.util.Properties)
     */
    public Properties probe(Properties p) throws Exception, RemoteException {

        // Uses the same sequence with the handler's probe; a code other than "0" throws instead of
        // returning the probe results.
        Properties props;
        synchronized (plugin) {
            handler.probe(null, p);

            props = plugin.getConfigurationProperties();
        }
        String result = props.getProperty("shirako.target.code");
        if (!"0".equals(result)) {

            logger.debug("S3 Probe result code: " + result);
            logger.debug("Status: " + props.getProperty("shirako.target.code.message"));
            logger.debug("Error code:" + props.getProperty("shirako.exception.message"));
            logger.debug("Error stack:" + props.getProperty("shirako.exception.stack"));

            throw new Exception("Failed to probe s3 bucket (" + props.getProperty("shirako.exception.stack") + ")");

        }

        return props;

    }

}
