package edu.belrivan.cs.geni.dicloud.handlers;

import edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting;

import orca.shirako.plugins.ShirakoPlugin;

/**
 * Shirako plugin shared by the AWS handlers, which holds the AWS accounting.
 */
public class AWSPlugin extends ShirakoPlugin {

	/** Name of the probe target in results */
	public static final String TargetProbe = "probe";

	private AWSAccounting awsAccounting;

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
}
