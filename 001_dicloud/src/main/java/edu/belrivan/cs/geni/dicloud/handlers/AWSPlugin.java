package edu.belrivan.cs.geni.dicloud.handlers;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;

import java.rmi.registry.Registry;

import orca.shirako.plugins.ShirakoPlugin;

/**
 * Shirako plugin shared by the AWS handlers, which holds the AWS accounting.
 */
public class AWSPlugin extends ShirakoPlugin {

	/** Name of the probe target in results */
	public static final String TargetProbe = "probe";

	private AWSAccounting awsAccounting;

	/** Port of the RMI registry where the S3 bucket proxies are bound */
	private int rmiPort = Registry.REGISTRY_PORT;

	/**
	 * Creates the AWS accounting, with no minimum credit until one is set.
	 */
	@Override
	public void initialize() throws Exception {
		super.initialize();
		awsAccounting = new AWSAccounting(0.0);
	}

	public AWSAccounting getAwsAccouting() {
		return awsAccounting;
	}

	public void setRmiPort(int rmiPort) {
		this.rmiPort = rmiPort;
	}

	/**
	 * @return the name of a bucket's S3 proxy in the RMI registry on this
	 *         machine's RMI port
	 */
	public String getS3ProxyName(String bucketName) {
		return "//localhost:" + rmiPort + "/" + bucketName;
	}
}
