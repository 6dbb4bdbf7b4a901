/*
 * Remote interface for EBS volume operations, each taking request Properties and returning result
 * Properties, with failures reported as exceptions.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface EBSInterface extends Remote {

	public Properties create(Properties p) throws Exception, RemoteException;
	public Properties delete(Properties p) throws Exception, RemoteException;
	public Properties probe(Properties p) throws Exception, RemoteException;
	public Properties attach(Properties p) throws Exception, RemoteException;
	public Properties detach(Properties p) throws Exception, RemoteException;
}
