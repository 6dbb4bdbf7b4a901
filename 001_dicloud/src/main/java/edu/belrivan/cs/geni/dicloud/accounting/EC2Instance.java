package edu.belrivan.cs.geni.dicloud.accounting;

/**
 * An EC2 instance billed by the hour by the EC2 monitoring thread.
 */
public class EC2Instance {

	private String instanceType;

	private String region;

	private String instanceId;

	/**
	 * Time up to which the instance has been billed; starts at creation, since the first hour is
	 * billed when the instance is started.
	 */
	private long lastBilledTime = System.currentTimeMillis();

	public EC2Instance(String instanceType, String region, String instanceId) {
		this.instanceType = instanceType;
		this.region = region;
		this.instanceId = instanceId;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public String getRegion() {
		return region;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getLastBilledTime() {
		return lastBilledTime;
	}

	public void setLastBilledTime(long lastBilledTime) {
		this.lastBilledTime = lastBilledTime;
	}
}
