/*
 * Server-side Java RMI skeleton for S3Proxy. dispatch maps an incoming call to get or put and
 * reads the arguments from the call's input stream. It then runs the method on the S3Proxy
 * instance and writes the outcome to the result stream. Operation number 0 is get and 1 is put,
 * matching the operations array that getOperations returns.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class S3Proxy_Skel
    implements Skeleton
{

    public S3Proxy_Skel() {
    }

    /**
     * Accepts either a known method hash when opnum is negative, or the matching interface hash
     * otherwise. Anything else is rejected before the target is cast.
     */
    public void dispatch(Remote remote, RemoteCall remotecall, int opnum, long hash)
        throws Exception
    {
        // a negative operation number means the operation is identified by its method hash
        if(opnum < 0)
            if(hash == 1915206386743686057L)
                opnum = 0;
            else
            if(hash == -3170289769584908060L)
                opnum = 1;
            else
                throw new UnmarshalException("invalid method hash");
        else
        if(hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        // The cast assumes the runtime passes an S3Proxy; any other Remote type raises
        // ClassCastException.
        S3Proxy s3proxy = (S3Proxy)remote;
        switch(opnum)
        {
        case 0:
        {
            String objectName;
            try
            {
                ObjectInput objectinput = remotecall.getInputStream();
                objectName = (String)objectinput.readObject();
            }
            catch(IOException ioexception)
            {
                throw new UnmarshalException("error unmarshalling arguments", ioexception);
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
            }
            finally
            {
                // The input stream is released before get runs, so the arguments are fully read
                // first.
                remotecall.releaseInputStream();
            }
            // Exceptions from get leave dispatch as thrown, with nothing written to the result
            // stream.
            byte data[] = s3proxy.get(objectName);
            try
            {
                ObjectOutput objectoutput = remotecall.getResultStream(true);
                objectoutput.writeObject(data);
                break;
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling return", ioexception);
            }
        }
        case 1:
        {
            String objectName;
            byte data[];
            try
            {
                ObjectInput objectinput = remotecall.getInputStream();
                objectName = (String)objectinput.readObject();
                // Arguments are read in declaration order, name then data, matching the order the
                // stub writes them.
                data = (byte[])objectinput.readObject();
            }
            catch(IOException ioexception)
            {
                throw new UnmarshalException("error unmarshalling arguments", ioexception);
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                throw new UnmarshalException("error unmarshalling arguments", classnotfoundexception);
            }
            finally
            {
                remotecall.releaseInputStream();
            }
            s3proxy.put(objectName, data);
            try
            {
                // put returns void, yet the result stream is still opened with true to mark a
                // normal return.
                remotecall.getResultStream(true);
                break;
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling return", ioexception);
            }
        }
        default:
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // Returns a copy, so callers cannot reorder the static array that fixes the operation
        // numbers.
        return (Operation[])operations.clone();
    }

    private static final Operation operations[] = {
        new Operation("byte get(java.lang.String)[]"), new Operation("void put(java.lang.String, byte[])")
    };
    /**
     * Checked against calls that arrive with a non-negative opnum; a mismatch gives
     * SkeletonMismatchException.
     */
    private static final long interfaceHash = -6053846500168130871L;

}
