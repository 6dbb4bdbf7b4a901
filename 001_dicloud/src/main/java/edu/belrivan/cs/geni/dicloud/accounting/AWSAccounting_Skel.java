/*
 * Server side of the remote accounting object: dispatch takes one incoming call, works out which
 * of the three operations it names, reads that operation's argument, invokes the matching
 * AWSAccounting method and writes any result back. A call names its method either by a negative
 * operation number plus a per-method hash, or by an operation number plus the interface hash,
 * which must equal this skeleton's own. The operations array lists the methods in the same order
 * as the switch cases.
 */
package edu.belrivan.cs.geni.dicloud.accounting;

public final class AWSAccounting_Skel implements java.rmi.server.Skeleton {
    private static final java.rmi.server.Operation[] operations = { new java.rmi.server.Operation("void addCredit(float)"), new java.rmi.server.Operation("double getBalance()"), new java.rmi.server.Operation("java.util.List getHistory(int)") };

    private static final long interfaceHash = -4570367063441041569L;

    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash) throws java.lang.Exception {
        // A negative number means the method was named by hash; each known hash maps to its case
        // index, and an unknown hash is rejected before any argument is read.
        if (opnum < 0) {
            if (hash == -81197927698949650L)
                opnum = 0;
            else 
                if (hash == -2614907215963920938L)
                    opnum = 1;
                else 
                    if (hash == -7960749807444016943L)
                        opnum = 2;
                    else 
                        throw new java.rmi.UnmarshalException("invalid method hash");
        } else {
            if (hash != interfaceHash)
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        }
        // Throws ClassCastException if the object handed in is not an AWSAccounting.
        edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting server = ((edu.belrivan.cs.geni.dicloud.accounting.AWSAccounting) (obj));
        switch (opnum) {
        case 0: // addCredit(float)
        {
            float $param_float_1;
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_float_1 = ((java.io.DataInput) (in)).readFloat();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                // Released in finally so the stream is given back even when reading the float
                // fails.
                theCall.releaseInputStream();
            }
            server.addCredit($param_float_1);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        case 1: // getBalance()
        {
            // getBalance takes no arguments, so the input stream is released straight away.
            theCall.releaseInputStream();
            double $result = server.getBalance();
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                ((java.io.DataOutput) (out)).writeDouble($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        case 2: // getHistory(int)
        {
            int $param_int_1;
            try {
                java.io.ObjectInput in = theCall.getInputStream();
                $param_int_1 = ((java.io.DataInput) (in)).readInt();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                theCall.releaseInputStream();
            }
            java.util.List $result = server.getHistory($param_int_1);
            try {
                java.io.ObjectOutput out = theCall.getResultStream(true);
                // Sent by object serialization, so every element of the list must be serializable
                // for marshalling to succeed.
                out.writeObject($result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            break;
        }
        default:
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }

    public java.rmi.server.Operation[] getOperations() {
        // A clone is returned so callers cannot replace entries in the shared static array.
        return ((java.rmi.server.Operation[]) (operations.clone()));
    }
}
