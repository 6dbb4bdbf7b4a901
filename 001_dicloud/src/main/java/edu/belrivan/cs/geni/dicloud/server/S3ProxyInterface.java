/*
 * Remote contract for storing a byte array under an object name and reading it back.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface S3ProxyInterface extends Remote {

    public void put(String objectName, byte[] data) throws RemoteException, Exception;

    public byte[] get(String objectName) throws RemoteException, Exception;

}
