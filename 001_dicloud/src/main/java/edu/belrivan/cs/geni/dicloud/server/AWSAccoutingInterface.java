/*
 * RMI remote interface for reading the current balance, adding credit and listing the latest
 * AWSActivity records; each method declares both RemoteException and Exception.
 */
package edu.belrivan.cs.geni.dicloud.server;

import edu.belrivan.cs.geni.dicloud.accounting.AWSActivity;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface AWSAccoutingInterface extends Remote {

	/**
	 * get current balance
	 */
	public double getBalance() throws RemoteException, Exception;
	
	/**
	 * add some credit
	 */
	public void addCredit(float amount) throws RemoteException, Exception;
	
	/**
	 * get history
	 */
	public List<AWSActivity> getHistory(int numLastOne) throws RemoteException, Exception;
}
