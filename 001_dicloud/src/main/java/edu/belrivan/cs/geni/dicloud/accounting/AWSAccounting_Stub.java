/*
 * Client-side proxy for the accounting service: addCredit, getBalance and getHistory each forward
 * the call to the remote object through the inherited RemoteRef and return what the server sends
 * back. The static initializer decides once, when the class loads, which calling style all three
 * use. If RemoteRef has an invoke taking a Remote, a Method, an argument array and a long hash,
 * the interface methods are looked up reflectively and every call goes through that single invoke.
 * Otherwise each method opens a RemoteCall by operation index and interface hash, writes its own
 * arguments, reads the result and finishes with done. The indices and per-method hashes are the
 * ones the skeleton dispatches on.
 */
package edu.belrivan.cs.geni.dicloud.accounting;

public final class AWSAccounting_Stub extends java.rmi.server.RemoteStub implements edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface, java.rmi.Remote {
    private static final java.rmi.server.Operation[] operations = { new java.rmi.server.Operation("void addCredit(float)"), new java.rmi.server.Operation("double getBalance()"), new java.rmi.server.Operation("java.util.List getHistory(int)") };

    private static final long interfaceHash = -4570367063441041569L;

    private static final long serialVersionUID = 2;

    private static boolean useNewInvoke;

    private static java.lang.reflect.Method $method_addCredit_0;

    private static java.lang.reflect.Method $method_getBalance_1;

    private static java.lang.reflect.Method $method_getHistory_2;

    static java.lang.Class remoteRefClass;

    static java.lang.Class remoteClass;

    static java.lang.Class methodClass;

    static java.lang.Class objectArrayClass;

    static java.lang.Class interfaceClass;

    static {
        try {
            // Each Class is cached in a static field and loaded only while that field is still
            // null.
            java.lang.Class $remoteRefClass = (remoteRefClass != null) ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef"));
            // Only tests that the four-argument invoke exists; a NoSuchMethodException from this
            // or any later lookup leaves useNewInvoke false.
            $remoteRefClass.getMethod("invoke", new java.lang.Class[] { (remoteClass != null) ? remoteClass : (remoteClass = classForName("java.rmi.Remote")), (methodClass != null) ? methodClass : (methodClass = classForName("java.lang.reflect.Method")), (objectArrayClass != null) ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")), Long.TYPE });
            useNewInvoke = true;
            java.lang.Class $interfaceClass = (interfaceClass != null) ? interfaceClass : (interfaceClass = classForName("edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface"));
            AWSAccounting_Stub.$method_addCredit_0 = $interfaceClass.getMethod("addCredit", new java.lang.Class[] { Float.TYPE });
            AWSAccounting_Stub.$method_getBalance_1 = $interfaceClass.getMethod("getBalance", new java.lang.Class[] {});
            AWSAccounting_Stub.$method_getHistory_2 = $interfaceClass.getMethod("getHistory", new java.lang.Class[] { Integer.TYPE });
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        }
    }

    // constructors
    public AWSAccounting_Stub() {
        super();
    }

    /**
     * Every call in this class goes through this reference, held as ref.
     */
    public AWSAccounting_Stub(java.rmi.server.RemoteRef ref) {
        super(ref);
    }

    // methods from remote interfaces
    // implementation of addCredit(float)
    public void addCredit(float $param_float_1) throws java.lang.Exception, java.rmi.RemoteException {
        if (useNewInvoke) {
            // The float is boxed because the reflective invoke takes its arguments as an Object
            // array.
            ref.invoke(this, $method_addCredit_0, new java.lang.Object[] { new java.lang.Float($param_float_1) }, -81197927698949650L);
        } else {
            // Operation 0 with the interface hash tells the skeleton to run addCredit.
            java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
            try {
                java.io.ObjectOutput out = call.getOutputStream();
                ((java.io.DataOutput) (out)).writeFloat($param_float_1);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            // addCredit returns nothing, so done follows invoke straight away without reading a
            // result.
            ref.invoke(call);
            ref.done(call);
        }
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static java.lang.Class classForName(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            // Rethrown as an error because the static initializer catches only
            // NoSuchMethodException.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    // implementation of getBalance()
    public double getBalance() throws java.lang.Exception, java.rmi.RemoteException {
        if (useNewInvoke) {
            java.lang.Object $result = ref.invoke(this, $method_getBalance_1, null, -2614907215963920938L);
            // The reflective invoke returns the double boxed, so it is unboxed here.
            return ((java.lang.Double) ($result)).doubleValue();
        } else {
            java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 1, interfaceHash);
            ref.invoke(call);
            double $result;
            try {
                java.io.ObjectInput in = call.getInputStream();
                $result = ((java.io.DataInput) (in)).readDouble();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } finally {
                // done runs in finally so the call is finished even when reading the result fails.
                ref.done(call);
            }
            return $result;
        }
    }

    // implementation of getHistory(int)
    public java.util.List getHistory(int $param_int_1) throws java.lang.Exception, java.rmi.RemoteException {
        if (useNewInvoke) {
            java.lang.Object $result = ref.invoke(this, $method_getHistory_2, new java.lang.Object[] { new java.lang.Integer($param_int_1) }, -7960749807444016943L);
            return ((java.util.List) ($result));
        } else {
            java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 2, interfaceHash);
            try {
                java.io.ObjectOutput out = call.getOutputStream();
                // Written as a plain int to match the readInt in the skeleton.
                out.writeInt($param_int_1);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling arguments", e);
            }
            ref.invoke(call);
            java.util.List $result;
            try {
                java.io.ObjectInput in = call.getInputStream();
                $result = ((java.util.List) (in.readObject()));
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } catch (java.lang.ClassNotFoundException e) {
                // Raised when a class of an object in the returned list cannot be loaded on this
                // side.
                throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } finally {
                ref.done(call);
            }
            return $result;
        }
    }
}
