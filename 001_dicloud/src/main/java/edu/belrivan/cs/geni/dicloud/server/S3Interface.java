/*
 * Remote contract for creating, deleting and probing an S3 bucket; each call takes and returns a
 * Properties set.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface S3Interface extends Remote {

    Properties create(Properties p) throws Exception, RemoteException;
    Properties delete(Properties p) throws Exception, RemoteException;
    Properties probe(Properties p) throws Exception, RemoteException;

}
