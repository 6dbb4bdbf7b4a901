/*
 * Receives remote calls for five operations (attach, create, delete, detach, probe) and runs them
 * on an EBSServer, each taking one Properties argument and returning one Properties. dispatch
 * first works out which operation is meant: from a per-method hash when the operation number is
 * negative, or from the operation number after checking the interface hash. It then reads the
 * single argument from the call's input stream and releases that stream. Next it invokes the
 * matching server method and writes the returned Properties to the call's result stream. Case
 * numbers, the operations array and the indices EBSServer_Stub passes to newCall must all stay in
 * the same order.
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

public final class EBSServer_Skel implements Skeleton {
    /**
     * Index n here is case n in dispatch and operation number n in EBSServer_Stub, so inserting or
     * reordering an entry silently routes calls to the wrong method.
     */
    private static final Operation[] operations
	= new Operation[] {new Operation("java.util.Properties attach(java.util.Properties)"), new Operation("java.util.Properties create(java.util.Properties)"), new Operation("java.util.Properties delete(java.util.Properties)"), new Operation("java.util.Properties detach(java.util.Properties)"), new Operation("java.util.Properties probe(java.util.Properties)") };
    
    /**
     * Same value as the literal checked in dispatch and sent by EBSServer_Stub with every newCall;
     * changing one without the others makes every numbered call fail.
     */
    private static final long interfaceHash = 6608983782638332846L;
    
    public void dispatch(Remote obj, RemoteCall theCall, int opnum,
			 long hash)
	throws Exception
    {
	// A negative number means the caller named the method only by hash; each hash here is the one
	// EBSServer_Stub passes to ref.invoke, e.g. -2861306104698736694 from attach maps to 0. Any
	// other hash is rejected before the target is touched.
	if (opnum < 0) {
	    if (hash == -2861306104698736694L)
		opnum = 0;
	    else if (hash == -1356493000849162159L)
		opnum = 1;
	    else if (hash == 8386684853086596137L)
		opnum = 2;
	    else if (hash == -613541544178057876L)
		opnum = 3;
	    else if (hash == -8006342660688242556L)
		opnum = 4;
	    else
		throw new UnmarshalException("invalid method hash");
	} else {
	    // With a non-negative number only the interface hash is checked here; a number above 4
	    // gets past this and is rejected by the default case.
	    if (hash != 6608983782638332846L)
		throw new SkeletonMismatchException("interface hash mismatch");
	}
		
	// Throws ClassCastException if the registered object is not an EBSServer.
	EBSServer server = (EBSServer) obj;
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
		    // Released in finally so the input stream is given back whether the read succeeds or
		    // throws, and always before the server method runs and the result stream is opened.
		    theCall.releaseInputStream();
		}
		
		// Any exception from attach leaves dispatch as is, so no result is written by this code.
		Properties $result = server.attach($param_Properties_1);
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
		
		// Case 1 reads and writes exactly as case 0 does and differs only in calling create.
		Properties $result = server.create($param_Properties_1);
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
		
		// Case 2 follows the same read, release, call and write steps, here for delete.
		Properties $result = server.delete($param_Properties_1);
		try {
		    java.io.ObjectOutput out
			= theCall.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	case 3:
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
		
		// Case 3 calls detach and uses the same argument and result handling as the other cases.
		Properties $result = server.detach($param_Properties_1);
		try {
		    java.io.ObjectOutput out
			= theCall.getResultStream(true);
		    out.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	    
	case 4:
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
		
		// Case 4 calls probe and is the last valid operation number.
		Properties $result = server.probe($param_Properties_1);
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
	    // Reached for a number from 5 up that passed the interface hash check.
	    throw new UnmarshalException("invalid method number");
	}
    }
    
    public Operation[] getOperations() {
	// Returns a copy so callers cannot reorder the shared static array that dispatch depends on.
	return (Operation[]) operations.clone();
    }
    
}
