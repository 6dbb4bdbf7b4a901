/*
 * Client-side proxy for EBSInterface that forwards attach, create, delete, detach and probe to a
 * remote server, each sending one Properties and receiving one. The static initializer runs once
 * and decides how every method calls out. If RemoteRef has the four-argument invoke and all five
 * interface methods resolve, each call passes its Method object and a per-method hash. Otherwise
 * each call opens a RemoteCall by operation index and interface hash, writes the argument,
 * invokes, reads the result and releases the call. Indices and hashes must match those in
 * EBSServer_Skel.
 */
package edu.belrivan.cs.geni.dicloud.server;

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

public final class EBSServer_Stub extends RemoteStub implements EBSInterface, Remote {
    /**
     * Position is the operation number passed to newCall, and it must match the array in
     * EBSServer_Skel entry for entry.
     */
    private static final Operation[] operations
	= new Operation[] {new Operation("java.util.Properties attach(java.util.Properties)"), new Operation("java.util.Properties create(java.util.Properties)"), new Operation("java.util.Properties delete(java.util.Properties)"), new Operation("java.util.Properties detach(java.util.Properties)"), new Operation("java.util.Properties probe(java.util.Properties)") };
    
    
    
    private static final long interfaceHash = 6608983782638332846L;
    
    private static final long serialVersionUID = 2;
    
    /**
     * Fixed at class initialization and read by every method to choose between the two calling
     * styles.
     */
    private static boolean useNewInvoke;
    
    /**
     * These Method fields are used only when useNewInvoke is true.
     */
    private static Method $method_attach_0;
    
    private static Method $method_create_1;
    
    private static Method $method_delete_2;
    
    private static Method $method_detach_3;
    
    private static Method $method_probe_4;
    
    static {
	try {
	    // Reflective check for the four-argument invoke; if RemoteRef lacks it,
	    // NoSuchMethodException jumps to the catch below.
	    java.rmi.server.RemoteRef.class.getMethod("invoke",
						      new Class[] {
							  java.rmi.Remote.class,
							  java.lang.reflect.Method.class,
							  java.lang.Object[].class,
							  long.class
						      });
	    // Set before the five lookups, so a failed lookup also lands in the catch and turns the
	    // flag back to false.
	    useNewInvoke = true;
	    $method_attach_0
		= (EBSInterface.class.getMethod
		   ("attach", new Class[] { Properties.class}));
	    $method_create_1
		= (EBSInterface.class.getMethod
		   ("create", new Class[] { Properties.class}));
	    $method_delete_2
		= (EBSInterface.class.getMethod
		   ("delete", new Class[] { Properties.class}));
	    $method_detach_3
		= (EBSInterface.class.getMethod
		   ("detach", new Class[] { Properties.class}));
	    $method_probe_4
		= (EBSInterface.class.getMethod
		   ("probe", new Class[] { Properties.class}));
	} catch (java.lang.NoSuchMethodException e) {
	    // Fallback: every method then uses newCall with an index and the interface hash, and the
	    // Method fields stay unused.
	    useNewInvoke = false;
	}
    }
    
    public EBSServer_Stub() {
	super();
    }
    
    /**
     * The given ref is kept by RemoteStub and is the ref field every method below calls through.
     */
    public EBSServer_Stub(RemoteRef ref) {
	super(ref);
    }
    
    public Properties attach(Properties $param_Properties_1) throws Exception,
								    RemoteException {
	if (useNewInvoke) {
	    // The hash is the one EBSServer_Skel maps to operation 0, and the result is cast, so a
	    // non-Properties reply throws ClassCastException.
	    Object $result = ref.invoke(this, $method_attach_0,
					new Object[] { $param_Properties_1 },
					-2861306104698736694L);
	    return (Properties) $result;
	} else {
	    // Index 0 is attach in operations; the skeleton checks the interface hash before it reads
	    // the argument.
	    RemoteCall call = ref.newCall(this, operations, 0,
					  6608983782638332846L);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject($param_Properties_1);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    // Sends the call; the result is read only after this returns.
	    ref.invoke(call);
	    Properties $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (Properties) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		// done runs in finally so the call is released whether the result reads or fails.
		ref.done(call);
	    }
	    return $result;
	}
    }
    
    public Properties create(Properties $param_Properties_1) throws Exception,
								    RemoteException {
	// Same two paths as attach, with hash -1356493000849162159 and, on the fallback, index 1.
	if (useNewInvoke) {
	    Object $result
		= (ref.invoke
		   (this, $method_create_1, new Object[] { $param_Properties_1 },
		    -1356493000849162159L));
	    return (Properties) $result;
	} else {
	    RemoteCall call = ref.newCall(this, operations, 1,
					  6608983782638332846L);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject($param_Properties_1);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    Properties $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (Properties) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	}
    }
    
    public Properties delete(Properties $param_Properties_1) throws Exception,
								    RemoteException {
	// delete uses hash 8386684853086596137 on the new path and index 2 on the fallback.
	if (useNewInvoke) {
	    Object $result = ref.invoke(this, $method_delete_2,
					new Object[] { $param_Properties_1 },
					8386684853086596137L);
	    return (Properties) $result;
	} else {
	    RemoteCall call = ref.newCall(this, operations, 2,
					  6608983782638332846L);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject($param_Properties_1);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    Properties $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (Properties) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	}
    }
    
    public Properties detach(Properties $param_Properties_1) throws Exception,
								    RemoteException {
	// detach uses hash -613541544178057876 on the new path and index 3 on the fallback.
	if (useNewInvoke) {
	    Object $result = ref.invoke(this, $method_detach_3,
					new Object[] { $param_Properties_1 },
					-613541544178057876L);
	    return (Properties) $result;
	} else {
	    RemoteCall call = ref.newCall(this, operations, 3,
					  6608983782638332846L);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject($param_Properties_1);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    Properties $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (Properties) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	}
    }
    
    public Properties probe(Properties $param_Properties_1) throws Exception,
								   RemoteException {
	// probe uses hash -8006342660688242556 on the new path and index 4, the last entry of
	// operations, on the fallback.
	if (useNewInvoke) {
	    Object $result = ref.invoke(this, $method_probe_4,
					new Object[] { $param_Properties_1 },
					-8006342660688242556L);
	    return (Properties) $result;
	} else {
	    RemoteCall call = ref.newCall(this, operations, 4,
					  6608983782638332846L);
	    try {
		ObjectOutput out = call.getOutputStream();
		out.writeObject($param_Properties_1);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling arguments", e);
	    }
	    ref.invoke(call);
	    Properties $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (Properties) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	}
    }
    
}
