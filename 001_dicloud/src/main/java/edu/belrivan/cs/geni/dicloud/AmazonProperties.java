/*
 * Holds only string constants: the dotted keys under which AWS credential file locations and EC2
 * instance, EBS volume and S3 bucket attributes are set and read as properties. Each key begins
 * with its service's prefix (aws, ec2, ebs or s3), so keys from different groups never collide.
 */
package edu.belrivan.cs.geni.dicloud;

/**
 * 
 * Defines standard constants for getting and setting system object properties
 * used by AmazonApi implementations.
 * 
 * 
 */
public final class AmazonProperties {
    // AWS API properties
    public static final String AWS_CERT_FILE                    = "aws.cert.file";
    /**
     * The two AWS keys end in .file, unlike every key below, which describes a resource's
     * attributes.
     */
    public static final String AWS_PRIVATE_KEY_FILE             = "aws.pk.file";

    // EC2 instance properties    
    public static final String EC2_AMI_ID                       = "ec2.ami.id";
    public static final String EC2_INSTANCE_ID                  = "ec2.instance.id";
    public static final String EC2_INSTANCE_NUMBER              = "ec2.instance.number";
    public static final String EC2_INSTANCE_TYPE                = "ec2.instance.type";
    public static final String EC2_INSTANCE_STATE               = "ec2.instance.state";
    public static final String EC2_START_TIME                   = "ec2.start.time";
    public static final String EC2_REGION                       = "ec2.region";
    public static final String EC2_AVAILABILITY_ZONE            = "ec2.availability.zone";
    public static final String EC2_KEY_PAIR_NAME                = "ec2.key.pair.name";
    /**
     * Differs from the key pair name key only by the missing .name suffix, so the two are easily
     * mixed up when looking values up.
     */
    public static final String EC2_KEY_PAIR                     = "ec2.key.pair";    
    /**
     * Public and private names and addresses each have their own key, so a lookup under one never
     * returns the other.
     */
    public static final String EC2_PUBLIC_NAME                  = "ec2.public.name";
    public static final String EC2_PRIVATE_NAME                 = "ec2.private.name";
    public static final String EC2_PUBLIC_IP                    = "ec2.public.ip";
    public static final String EC2_PRIVATE_IP                   = "ec2.private.ip";

    // EBS properties
    public static final String EBS_SIZE_IN_GB                   = "ebs.size";    
    /**
     * The size constant above carries an _IN_GB suffix that its key value, ebs.size, does not.
     */
    public static final String EBS_VOLUME_ID                    = "ebs.volume.id";
    public static final String EBS_STATUS                       = "ebs.status";
    public static final String EBS_CREATION_TIME                = "ebs.creation.time";
    public static final String EBS_ATTACH_TIME                  = "ebs.attach.time";
    public static final String EBS_DEVICE                       = "ebs.device";
    
    // S3 properties
    public static final String S3_BUCKET_NAME                   = "s3.bucket.name";
    /**
     * The S3 keys describe a bucket: its name and its location.
     */
    public static final String S3_LOCATION                      = "s3.location";
    
}
