/*
 * Remote interface with one call that asks the server to stop.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DiCloudServerInterface extends Remote {

	/**
	 * Initiate a shutdown 
	 */
	public void shutdown() throws RemoteException;
	
}
