package edu.belrivan.cs.geni.dicloud.accounting;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class defines AWS pricing as loaded from the ec2pricing.properties
 * file.
 * 
 *
 */
public class AWSActivityPricing {
    
    // Prices loaded from ec2pricing.properties
    public static final Properties ec2Pricing = new Properties();
    
    // Cloudwatch service fees
    public static double CLOUDWATCH;

    // Network bandwidth pricing
    public static double EC2_NETWORK_IN_PER_GB;
    public static double EC2_NETWORK_OUT_PER_GB;

    // S3 pricing
    public static double S3_STORAGE_PER_GB_PER_MONTH;
    public static double S3_PUT_OPERATION;
    public static double S3_GET_OPERATION;
    
    // EBS pricing
    public static double EBS_STORAGE_PER_GB_PER_MONTH;
    public static double EBS_IO_PER_MILLION;
    
    static {
        try {
            // The file is read through the system class loader. If it is missing or a lookup
            // fails, the RuntimeException fails class initialization, and every use of this class
            // then throws.
            try (InputStream in = ClassLoader.getSystemResourceAsStream("ec2pricing.properties")) {
                ec2Pricing.load(in);
            }

            // This must be loaded first. getPrice adds CLOUDWATCH, which is still 0.0 here, so
            // this stores the raw price. Every later price includes it: with cloudwatch=0.015 and
            // network.in.per.gb=0.10, EC2_NETWORK_IN_PER_GB is 0.115.
            CLOUDWATCH = getPrice("cloudwatch");

            // Network bandwidth pricing
            EC2_NETWORK_IN_PER_GB = getPrice("network.in.per.gb");
            EC2_NETWORK_OUT_PER_GB = getPrice("network.out.per.gb");

            // S3 pricing
            S3_STORAGE_PER_GB_PER_MONTH = getPrice("s3.storage.per.gb");
            S3_PUT_OPERATION = getPrice("s3.put");
            S3_GET_OPERATION = getPrice("s3.get");

            // EBS pricing
            EBS_STORAGE_PER_GB_PER_MONTH = getPrice("ebs.storage.per.gb");
            EBS_IO_PER_MILLION = getPrice("ebs.io.per.million");
            
        }
        catch(Exception e) {
            throw new RuntimeException("Failed to initialize EC2 pricing from ec2pricing.properties", e);
        }
    }
    
    /**
     * Returns price for given activity or operation by retrieving it from
     * ec2pricing.properties file as well as cloudwatch price.
     * 
     * @param activityOrOperation
     *            name of activity or operation to retrieve pricing for
     * @return price for given activity or operation
     * @throws Exception
     *            thrown when properties could not load or when an invalid
     *            operation is specified.
     */
    public static final double getPrice(String activityOrOperation) throws Exception {
        if(ec2Pricing == null) {
            throw new Exception("ec2pricing.properties missing. Cannot determine EC2 pricing.");
        }
        try {
            // A missing key (Double.valueOf(null)) or a non-numeric value throws a
            // RuntimeException, which is reported as the checked Exception below.
            return Double.valueOf(ec2Pricing.getProperty(activityOrOperation)) + CLOUDWATCH;
        }
        catch(RuntimeException e) {
            throw new Exception("No price found for " + activityOrOperation + ". Check ec2pricing.properties for available prices.");
        }
    }

    /**
     * Returns price for given EC2 instance type in a particular region from
     * data found in ec2pricing.properties file. Note that returned price
     * includes cloudwatch fees.
     * 
     * @param instanceType
     *            EC2 instance type (e.g., t1.micro) to get price for
     * @param region
     *            Amazon region to get price for
     * @return price of EC2 instance price, including cloudwatch fees
     * @throws Exception
     *             thrown when properties could not load, or when an invalid
     *             operation is specified.
     */
    public static final double getEC2InstancePrice(String instanceType, String region) throws Exception {
        if(ec2Pricing == null) {
            throw new Exception("ec2pricing.properties missing. Cannot determine EC2 pricing.");
        }
        try {
            // Instance prices are keyed as type and region joined by a comma, for example
            // "t1.micro," followed by the region name.
            return Double.valueOf(ec2Pricing.getProperty(instanceType + "," + region)) + CLOUDWATCH;
        }
        catch(RuntimeException e) {
            throw new Exception("No price found for EC2 type " + instanceType + " in region " + region + ". Check ec2pricing.properties for available prices.");
        }
    }

}
