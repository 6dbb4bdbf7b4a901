/*
 * Remote contract for starting, stopping and describing an instance, where every call takes and
 * returns a Properties and may throw any Exception.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface EC2Interface extends Remote {
	public Properties startInstance(Properties p)
	throws Exception, RemoteException;
	public Properties stopInstance(Properties p)
	throws Exception, RemoteException;
	public Properties describeInstance(Properties p)
	throws Exception, RemoteException;
}
