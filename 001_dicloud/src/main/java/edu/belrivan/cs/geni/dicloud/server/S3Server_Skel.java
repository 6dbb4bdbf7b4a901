/*
 * Server-side Java RMI skeleton for S3Server. dispatch picks create, delete or probe from an
 * operation number or a method hash and reads the single Properties argument. It then calls the
 * method on the S3Server instance and writes the returned Properties to the result stream. Numbers
 * 0, 1 and 2 follow the order of the operations array. Exceptions from S3Server, such as the one
 * for a result code other than "0", leave dispatch as thrown.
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
import java.util.Properties;

public final class S3Server_Skel
    implements Skeleton
{

    public S3Server_Skel() {
    }

    /**
     * A negative opnum with an unknown hash gives UnmarshalException, and a non-negative opnum
     * with another interface hash gives SkeletonMismatchException. An opnum above 2 reaches the
     * default case.
     */
    public void dispatch(Remote remote, RemoteCall remotecall, int opnum, long hash)
        throws Exception
    {
        // a negative operation number means the operation is identified by its method hash
        if(opnum < 0)
            if(hash == -1356493000849162159L)
                opnum = 0;
            else
            if(hash == 8386684853086596137L)
                opnum = 1;
            else
            if(hash == -8006342660688242556L)
                opnum = 2;
            else
                throw new UnmarshalException("invalid method hash");
        else
        if(hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        // The cast assumes the runtime passes an S3Server; any other Remote type raises
        // ClassCastException.
        S3Server s3server = (S3Server)remote;
        switch(opnum)
        {
        case 0:
        {
            Properties properties;
            try
            {
                ObjectInput objectinput = remotecall.getInputStream();
                properties = (Properties)objectinput.readObject();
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
                // Released before create runs, so reading the argument is finished before the
                // result stream is requested.
                remotecall.releaseInputStream();
            }
            // If create throws, nothing is written, and the exception travels back to the caller.
            Properties result = s3server.create(properties);
            try
            {
                ObjectOutput objectoutput = remotecall.getResultStream(true);
                objectoutput.writeObject(result);
                // break leaves the switch after a successful write; without it, control would fall
                // into the delete case.
                break;
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling return", ioexception);
            }
        }
        case 1:
        {
            Properties properties;
            try
            {
                ObjectInput objectinput = remotecall.getInputStream();
                properties = (Properties)objectinput.readObject();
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
            // Operation 1 repeats the read, call and write sequence for delete.
            Properties result = s3server.delete(properties);
            try
            {
                ObjectOutput objectoutput = remotecall.getResultStream(true);
                objectoutput.writeObject(result);
                break;
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling return", ioexception);
            }
        }
        case 2:
        {
            Properties properties;
            try
            {
                ObjectInput objectinput = remotecall.getInputStream();
                properties = (Properties)objectinput.readObject();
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
            // Operation 2 repeats it for probe.
            Properties result = s3server.probe(properties);
            try
            {
                ObjectOutput objectoutput = remotecall.getResultStream(true);
                objectoutput.writeObject(result);
                break;
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling return", ioexception);
            }
        }
        default:
            // Reached when a non-negative opnum names no operation, for example 3.
            throw new UnmarshalException("invalid method number");
        }
    }

    public Operation[] getOperations()
    {
        // Returns a copy, so callers cannot reorder the static array that fixes the operation
        // numbers.
        return (Operation[])operations.clone();
    }

    /**
     * Position is the operation number, so moving an entry would route calls to the wrong method.
     */
    private static final Operation operations[] = {
        new Operation("java.util.Properties create(java.util.Properties)"), new Operation("java.util.Properties delete(java.util.Properties)"), new Operation("java.util.Properties probe(java.util.Properties)")
    };
    /**
     * Compared with the hash sent on calls that carry a non-negative opnum.
     */
    private static final long interfaceHash = 5718802125342608352L;

}
