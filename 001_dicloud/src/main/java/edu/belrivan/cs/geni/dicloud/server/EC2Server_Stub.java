/*
 * Client-side Java RMI stub that forwards three EC2Interface calls to a remote object through the
 * RemoteRef held by RemoteStub. Each call takes and returns a Properties set. A static initializer
 * makes one choice, for all instances, between two call styles. The first invokes by reflected
 * Method plus a per-method hash. The second opens a RemoteCall by operation index and interface
 * hash, writes the argument, invokes, reads the result and releases the call. Both styles reach
 * the same remote methods. Operation indices 0, 1 and 2 follow the order of the operations array.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

public final class EC2Server_Stub
    extends RemoteStub
    implements EC2Interface, Remote
{

    public EC2Server_Stub() {
    }

    /**
     * Stores the reference in RemoteStub's ref field, which every method below uses for its calls.
     */
    public EC2Server_Stub(RemoteRef remoteref) {
        super(remoteref);
    }

    public Properties describeInstance(Properties properties)
        throws Exception, RemoteException
    {
        // On the Method-based path the single argument travels in an array, and the long constant
        // identifies describeInstance to the remote side. The cast assumes the remote side returns
        // Properties.
        if(useNewInvoke)
        {
            Object aobj[] = new Object[1];
            aobj[0] = properties;
            Object obj = ref.invoke(this, describeInstanceMethod, aobj, -7076367145306513949L);
            return (Properties)obj;
        }
        // Otherwise operation index 0, which is describeInstance's position in the operations
        // array, together with the interface hash selects the method on the remote skeleton.
        RemoteCall remotecall = ref.newCall(this, operations, 0, interfaceHash);
        try
        {
            ObjectOutput objectoutput = remotecall.getOutputStream();
            objectoutput.writeObject(properties);
        }
        catch(IOException ioexception)
        {
            // A failure while writing the argument is reported as MarshalException, before any
            // invoke is attempted.
            throw new MarshalException("error marshalling arguments", ioexception);
        }
        // Sends the call and waits for it to finish; an exception thrown by the remote method is
        // rethrown from here.
        ref.invoke(remotecall);
        Properties result;
        try
        {
            ObjectInput objectinput = remotecall.getInputStream();
            result = (Properties)objectinput.readObject();
        }
        catch(IOException ioexception)
        {
            throw new UnmarshalException("error unmarshalling return", ioexception);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new UnmarshalException("error unmarshalling return", classnotfoundexception);
        }
        finally
        {
            // Releases the call whether the result was read or unmarshalling failed.
            ref.done(remotecall);
        }
        return result;
    }

    /**
     * Follows the same two-path sequence as describeInstance, with its own method hash on the new
     * path and operation index 1 on the old.
     */
    public Properties startInstance(Properties properties)
        throws Exception, RemoteException
    {
        if(useNewInvoke)
        {
            Object aobj[] = new Object[1];
            aobj[0] = properties;
            Object obj = ref.invoke(this, startInstanceMethod, aobj, -5994932582622820986L);
            return (Properties)obj;
        }
        RemoteCall remotecall = ref.newCall(this, operations, 1, interfaceHash);
        try
        {
            ObjectOutput objectoutput = remotecall.getOutputStream();
            objectoutput.writeObject(properties);
        }
        catch(IOException ioexception)
        {
            throw new MarshalException("error marshalling arguments", ioexception);
        }
        ref.invoke(remotecall);
        Properties result;
        try
        {
            ObjectInput objectinput = remotecall.getInputStream();
            result = (Properties)objectinput.readObject();
        }
        catch(IOException ioexception)
        {
            throw new UnmarshalException("error unmarshalling return", ioexception);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new UnmarshalException("error unmarshalling return", classnotfoundexception);
        }
        finally
        {
            ref.done(remotecall);
        }
        return result;
    }

    /**
     * Follows the same two-path sequence again, with operation index 2 on the old path.
     */
    public Properties stopInstance(Properties properties)
        throws Exception, RemoteException
    {
        if(useNewInvoke)
        {
            Object aobj[] = new Object[1];
            aobj[0] = properties;
            Object obj = ref.invoke(this, stopInstanceMethod, aobj, -8791782815056180945L);
            return (Properties)obj;
        }
        RemoteCall remotecall = ref.newCall(this, operations, 2, interfaceHash);
        try
        {
            ObjectOutput objectoutput = remotecall.getOutputStream();
            objectoutput.writeObject(properties);
        }
        catch(IOException ioexception)
        {
            throw new MarshalException("error marshalling arguments", ioexception);
        }
        ref.invoke(remotecall);
        Properties result;
        try
        {
            ObjectInput objectinput = remotecall.getInputStream();
            result = (Properties)objectinput.readObject();
        }
        catch(IOException ioexception)
        {
            throw new UnmarshalException("error unmarshalling return", ioexception);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new UnmarshalException("error unmarshalling return", classnotfoundexception);
        }
        finally
        {
            ref.done(remotecall);
        }
        return result;
    }

    /**
     * Position in this array is the operation number passed to newCall, so inserting or moving an
     * entry shifts the numbers the remote side expects.
     */
    private static final Operation operations[] = {
        new Operation("java.util.Properties describeInstance(java.util.Properties)"), new Operation("java.util.Properties startInstance(java.util.Properties)"), new Operation("java.util.Properties stopInstance(java.util.Properties)")
    };
    /**
     * Sent with every old-protocol call and must match the remote skeleton's interface hash.
     */
    private static final long interfaceHash = -8810324448943530293L;
    private static final long serialVersionUID = 2L;
    /**
     * Set once by the static initializer and read by every call; the three Method fields are only
     * used while it is true.
     */
    private static boolean useNewInvoke;
    private static Method describeInstanceMethod;
    private static Method startInstanceMethod;
    private static Method stopInstanceMethod;

    // Use the 1.2 stub protocol when RemoteRef supports invoke by Method, else fall back to the 1.1 protocol
    static 
    {
        try
        {
            RemoteRef.class.getMethod("invoke", new Class[] {
                Remote.class, Method.class, Object[].class, Long.TYPE
            });
            useNewInvoke = true;
            describeInstanceMethod = EC2Interface.class.getMethod("describeInstance", new Class[] {
                Properties.class
            });
            startInstanceMethod = EC2Interface.class.getMethod("startInstance", new Class[] {
                Properties.class
            });
            stopInstanceMethod = EC2Interface.class.getMethod("stopInstance", new Class[] {
                Properties.class
            });
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // If RemoteRef lacks invoke by Method, or a lookup on EC2Interface fails, every call
            // takes the RemoteCall path.
            useNewInvoke = false;
        }
    }

}
