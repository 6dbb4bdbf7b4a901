/*
 * Receives remote calls for three operations on an EC2Server, which are describeInstance,
 * startInstance and stopInstance, each taking and returning one Properties. dispatch maps a
 * per-method hash to an operation number when the given number is negative, and otherwise requires
 * the interface hash. It reads the argument, releases the input stream, calls the server method
 * and writes the result with a normal-return marker.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Properties;

public final class EC2Server_Skel implements Skeleton {
    /**
     * Indices are 0 describeInstance, 1 startInstance, 2 stopInstance, which is not the order
     * EC2Interface declares them in. A caller sending a number must use this order.
     */
    private static final Operation[] operations
	= new Operation[] {new Operation("java.util.Properties describeInstance(java.util.Properties)"), new Operation("java.util.Properties startInstance(java.util.Properties)"), new Operation("java.util.Properties stopInstance(java.util.Properties)") };
    
    /**
     * Equal to the literal checked in dispatch; a caller built against a different interface is
     * rejected there.
     */
    private static final long interfaceHash = -8810324448943530293L;
    
    public void dispatch(Remote obj, RemoteCall theCall, int opnum,
			 long hash)
	throws Exception
    {
	// Negative number: the method is named by hash, and these three hashes select 0, 1 and 2.
	// Anything else fails before any argument is read.
	if (opnum < 0) {
	    if (hash == -7076367145306513949L)
		opnum = 0;
	    else if (hash == -5994932582622820986L)
		opnum = 1;
	    else if (hash == -8791782815056180945L)
		opnum = 2;
	    else
		throw new UnmarshalException("invalid method hash");
	} else {
	    // Non-negative number: only the interface hash is checked here, and an out-of-range number
	    // falls to the default case.
	    if (hash != -8810324448943530293L)
		throw new SkeletonMismatchException("interface hash mismatch");
	}
		
	// Throws ClassCastException if the registered object is not an EC2Server.
	EC2Server server = (EC2Server) obj;
	switch (opnum) {
	case 0:
	    {
		Properties $param_Properties_1;
		try {
		    java.io.ObjectInput in = theCall.getInputStream();
		    $param_Properties_1 = (Properties) in.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} finally {
		    // Released in finally so the stream is freed on a failed read too, and before the
		    // server method runs.
		    theCall.releaseInputStream();
		}
		
		// Exceptions thrown by describeInstance, including its failed-probe Exception, pass out of
		// dispatch with no result written.
		Properties $result
		    = server.describeInstance($param_Properties_1);
		try {
		    java.io.ObjectOutput out
			= theCall.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	case 1:
	    {
		Properties $param_Properties_1;
		try {
		    java.io.ObjectInput in = theCall.getInputStream();
		    $param_Properties_1 = (Properties) in.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} finally {
		    theCall.releaseInputStream();
		}
		
		// Case 1 starts an instance using the same argument and result handling as case 0.
		Properties $result
		    = server.startInstance($param_Properties_1);
		try {
		    java.io.ObjectOutput out
			= theCall.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	case 2:
	    {
		Properties $param_Properties_1;
		try {
		    java.io.ObjectInput in = theCall.getInputStream();
		    $param_Properties_1 = (Properties) in.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments",
						 e);
		} finally {
		    theCall.releaseInputStream();
		}
		
		// Case 2 stops an instance; its failure Exception likewise leaves dispatch directly.
		Properties $result = server.stopInstance($param_Properties_1);
		try {
		    java.io.ObjectOutput out
			= theCall.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	default:
	    // Reached for a number from 3 up that passed the interface hash check.
	    throw new UnmarshalException("invalid method number");
	}
    }
    
    public Operation[] getOperations() {
	// Returns a copy so callers cannot alter the static array whose order dispatch relies on.
	return (Operation[]) operations.clone();
    }
    
}
