/*
 * Stores and fetches byte arrays as objects in one S3 bucket by running the s3cmd command-line
 * tool through NativeCommandExec, staging the data in temporary files. Both put and get check the
 * object name first. They then refuse to run when the AWS plugin's accounting reports no credit
 * left. After a successful command they log charges to that accounting. put also measures the
 * bucket before and after the upload, so it can charge for each whole gigabyte boundary crossed.
 * The bucket name and the optional region come from the Properties given to the constructor, and a
 * missing bucket name stops construction.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.NativeCommandExec;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;
import edu.belrivan.cs.geni.dicloud.accounting.AWSActivityPricing;
import edu.belrivan.cs.geni.dicloud.handlers.AWSPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class S3Proxy extends UnicastRemoteObject implements S3ProxyInterface {

    private static final long serialVersionUID = -1719815564497600468L;

    /**
     * Bytes in a gigabyte (1073741824) held as a double, so divisions by it are fractional unless
     * it is cast back to long.
     */
    private static final double ONE_GB = 1024 * 1024 * 1024;

    /**
     * Each command string is split on spaces into separate arguments before more arguments are
     * appended.
     */
    private static final String S3_PUT_COMMAND = "s3cmd put";

    private static final String S3_GET_COMMAND = "s3cmd get";

    private static final String S3_DU_COMMAND = "s3cmd du";

    private String bucketName;

    /**
     * Optional; when null, no --bucket-location option is passed to s3cmd.
     */
    private String region;

    private Logger logger = Logger.getRootLogger();

    private AWSPlugin awsPlugin;

    /**
     * @param plugin
     * @param p
     * @throws RemoteException
     */
    public S3Proxy(AWSPlugin plugin, Properties p) throws RemoteException {

        super();

        this.bucketName = p.getProperty("s3.bucket.name");
        this.region = p.getProperty("s3.location");

        // Thrown before the plugin is stored, so no proxy exists without a bucket name.
        if (bucketName == null)
            throw new MissingResourceException("Missing S3 bucket name in S3 Proxy", this.getClass().getName(),
                "s3.bucket.name");

        this.awsPlugin = plugin;

    }

    /*
     * (non-Javadoc)
     * 
     * @see edu.belrivan.cs.geni.dicloud.server.S3ProxyInterface#put(java.lang.String, byte[])
     */
    public void put(String objectName, byte[] data) throws Exception, RemoteException {

        // The name becomes part of a command argument, so it is checked before any use.
        checkObjectName(objectName);

        // Credit is checked before any size query or upload, so an exhausted account runs no s3cmd
        // command.
        if (!this.awsPlugin.getAwsAccouting().hasCreditLeft()) {
            throw new Exception("No AWS credit left to allocate resources");
        }

        // Size in bytes before the upload; it is compared with the size measured after a
        // successful put.
        long bucketSize = getCurrentBucketSize();

        if (logger.isInfoEnabled())
            logger.info("Creating file " + objectName);

        // A temporary file of its own, uploaded under the object name, so no other file is touched.
        File f = File.createTempFile("dicloud", "put");

        FileOutputStream fos = new FileOutputStream(f);
        fos.write(data);
        fos.close();

        // Each value is one argument, whatever characters it holds
        List<String> arguments = new ArrayList<String>(Arrays.asList(S3_PUT_COMMAND.split(" ")));
        if (region != null) {
            arguments.add("--bucket-location=" + region);
        }
        arguments.add(f.getPath());
        arguments.add("s3://" + bucketName + "/" + objectName);
        // The joined string serves only logging, error messages and activity descriptions; the
        // command itself runs from the argument list.
        String command = String.join(" ", arguments);

        NativeCommandExec exec = new NativeCommandExec();
        int status = exec.executeNativeCommand(arguments, null, null, 0, false);
        debugCommandOutput(command, status, exec);

        // Removed before the status is examined, whether the upload succeeded or not, because
        // s3cmd has finished reading it.
        f.delete();

        // Charges are logged only on success. The network charge is fractional: 536870912 bytes of
        // data count as 0.5 GB at the network-in rate.
        if (status == 0) {

            // Every successful put is charged three times the per-put price, whatever the data
            // size.
            awsPlugin.getAwsAccouting().logActivity(
                new AWSActivity("S3", command, AWSActivityPricing.S3_PUT_OPERATION * 3.0,
                    System.currentTimeMillis()));

            // log charges for S3 storage
            long newSize = getCurrentBucketSize();
            // Whole-gigabyte counts are compared, so only crossing a boundary is charged. Going
            // from 1.5 GB (count 1) to 2.2 GB (count 2) gives 1 extra GB, while 1.1 GB growing to
            // 1.9 GB gives 0.
            long additionalGB = (newSize / (long) ONE_GB) - (bucketSize / (long) ONE_GB);
            if (additionalGB > 0) {
                logger.info(additionalGB + " GB of additional S3 storage allocated");
                awsPlugin.getAwsAccouting().logActivity(
                    new AWSActivity("S3", "storage", additionalGB * AWSActivityPricing.S3_STORAGE_PER_GB_PER_MONTH,
                        System.currentTimeMillis()));
            }

            // log charges for network
            awsPlugin.getAwsAccouting().logActivity(
                new AWSActivity("S3", "Network In traffic for " + command, AWSActivityPricing.EC2_NETWORK_IN_PER_GB
                    * data.length / ONE_GB, System.currentTimeMillis()));

        } else {
            // A failed upload logs no charge and passes s3cmd's standard error on to the caller.
            throw new RuntimeException(command + " execution failed: " + exec.getStderr().toString());
        }

    }

    /**
     * @throws InterruptedException
     * @throws IOException
     */
    private long getCurrentBucketSize() throws IOException, InterruptedException {

        // Runs s3cmd du on the whole bucket and takes the size from the first whitespace-separated
        // token of the first output line.
        List<String> arguments = new ArrayList<String>(Arrays.asList(S3_DU_COMMAND.split(" ")));
        if (region != null) {
            arguments.add("--bucket-location=" + region);
        }
        arguments.add("s3://" + bucketName);
        String command = String.join(" ", arguments);

        NativeCommandExec exec = new NativeCommandExec();
        int status = exec.executeNativeCommand(arguments, null, null, 0, false);
        debugCommandOutput(command, status, exec);

        if (status == 0) {

            // A non-numeric first token makes Long.valueOf throw NumberFormatException.
            StringTokenizer st = new StringTokenizer(exec.getStdout().get(0));
            return Long.valueOf(st.nextToken());

        } else {
            // When this throws during put's second measurement, the upload has already happened
            // and only the put charge has been logged.
            throw new RuntimeException("Unable to retrieve bucket size using " + command + ": "
                + exec.getStderr().toString());
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see edu.belrivan.cs.geni.dicloud.server.S3ProxyInterface#get(java.lang.String)
     */
    public byte[] get(String objectName) throws RemoteException, Exception {

        // Applies the same name rule and credit check as put, before any temporary file is
        // created.
        checkObjectName(objectName);

        if (!this.awsPlugin.getAwsAccouting().hasCreditLeft()) {
            throw new Exception("No AWS credit left to allocate resources");
        }

        File f = File.createTempFile("dicloud", "get");
        // The temporary file is deleted however the download ends
        try {
            List<String> arguments = new ArrayList<String>(Arrays.asList(S3_GET_COMMAND.split(" ")));
            // -f lets s3cmd overwrite the empty temporary file that createTempFile has already
            // made.
            arguments.add("-f");
            if (region != null) {
                arguments.add("--bucket-location=" + region);
            }
            arguments.add("s3://" + bucketName + "/" + objectName);
            arguments.add(f.getPath());
            String command = String.join(" ", arguments);

            NativeCommandExec exec = new NativeCommandExec();
            int status = exec.executeNativeCommand(arguments, null, null, 0, false);
            debugCommandOutput(command, status, exec);

            if (status == 0) {

                if (logger.isDebugEnabled())
                    logger.debug("Opening file " + objectName);
                // The network-out charge below uses size / ONE_GB as a double, so 268435456 bytes
                // count as 0.25 GB.
                int size = (int) f.length();
                byte[] b = new byte[size];

                FileInputStream fis = new FileInputStream(f);
                fis.read(b);
                fis.close();

                // log charges for network
                awsPlugin.getAwsAccouting().logActivity(
                    new AWSActivity("S3", "Network Out traffic for " + command, AWSActivityPricing.EC2_NETWORK_OUT_PER_GB
                        * (size / ONE_GB), System.currentTimeMillis()));

                // log charges for S3 GETs
                awsPlugin.getAwsAccouting().logActivity(
                    new AWSActivity("S3", command, AWSActivityPricing.S3_GET_OPERATION, System.currentTimeMillis()));

                // Returned only after both charges are logged; the finally block still deletes the
                // temporary file.
                return b;

            } else {
                throw new RuntimeException(command + " execution failed: " + exec.getStderr().toString());
            }
        } finally {
            f.delete();
        }

    }

    /**
     * Ensures the object name is a single file name that can be passed as one command argument.
     * 
     * @param objectName
     */
    private static void checkObjectName(String objectName) {

        // Rejects empty names and the directory names . and .., so s3cmd cannot treat them as
        // paths. Also rejects any name starting with '-', so s3cmd cannot read it as an option.
        // Also rejects any name with a path part: "a/b" fails because getName returns "b".
        if (objectName == null || objectName.length() == 0 || ".".equals(objectName) || "..".equals(objectName)
            || objectName.charAt(0) == '-' || !objectName.equals(new File(objectName).getName()))
            throw new IllegalArgumentException("Invalid object name: " + objectName);

        // Only letters, digits and . - _ + = , @ : pass. isLetterOrDigit also accepts non-ASCII
        // letters, while a space, as in "my file", is refused.
        for (char c : objectName.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == '+' || c == '='
                || c == ',' || c == '@' || c == ':'))
                throw new IllegalArgumentException("Invalid object name: " + objectName);
        }

    }

    /**
     * @param commandName
     * @param status
     * @param exec
     */
    private void debugCommandOutput(String commandName, int status, NativeCommandExec exec) {

        if (logger.isDebugEnabled()) {
            logger.debug(commandName + " status: " + status);
            logger.debug("stdout:" + exec.getStdout());
            logger.debug("stderr:" + exec.getStderr());
        }

        // The warning is written at any debug level, so failed commands show in normal logs.
        if (status != 0)
            logger.warn("Command " + commandName + " failed with error: " + exec.getStderr());

    }

}
