package edu.belrivan.cs.geni.dicloud.accounting;

import java.io.Serializable;

/**
 * One accounting entry: the cost of an operation of an AWS service at a given time. Charges are
 * negative, credits positive.
 */
public class AWSActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String service;

	private String operation;

	private double cost;

	private long time;

	/**
	 * @param service
	 *            AWS service (EC2, S3...)
	 * @param operation
	 *            operation performed
	 * @param cost
	 *            cost of the operation
	 * @param time
	 *            time of the operation in milliseconds
	 */
	public AWSActivity(String service, String operation, double cost, long time) {
		this.service = service;
		this.operation = operation;
		this.cost = cost;
		this.time = time;
	}

	public String getService() {
		return service;
	}

	public String getOperation() {
		return operation;
	}

	public double getCost() {
		return cost;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "[" + time + ", " + service + ", " + operation + ", " + cost + "]";
	}
}
