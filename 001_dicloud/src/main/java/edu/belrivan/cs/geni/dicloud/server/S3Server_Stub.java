/*
 * Client-side proxy that forwards create, delete and probe, each taking and returning a Properties
 * object, to a remote object through the RemoteRef held by RemoteStub. A static initializer runs
 * once at class load and decides whether RemoteRef offers the method-based invoke. If it does,
 * each call is a single invoke with a reflected Method handle and a per-method hash. Otherwise
 * each call uses the older protocol: open a call by operation index and interface hash, serialize
 * the argument, invoke, read back the result, then release the call. The flag and the three Method
 * handles are the only state shared between the initializer and the calls.
 */
package edu.belrivan.cs.geni.dicloud.server;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteStub;

public final class S3Server_Stub extends RemoteStub implements S3Interface, Remote {
	  /**
	   * The array position is the operation number given to newCall (0 create, 1 delete, 2 probe),
	   * so reordering these entries would dispatch calls to the wrong remote operation on the
	   * older protocol.
	   */
	  private static final Operation[] operations = {
	    new Operation("java.util.Properties create(java.util.Properties)"),
	    new Operation("java.util.Properties delete(java.util.Properties)"),
	    new Operation("java.util.Properties probe(java.util.Properties)")
	  } ;
	  
	  /**
	   * The same literal is repeated in each newCall below rather than read from this field, so
	   * changing the interface hash means changing all four places.
	   */
	  private static final long interfaceHash = 5718802125342608352L;

	  private static final long serialVersionUID = 2;

	  /**
	   * Written only by the static initializer and read by every call to choose between the two
	   * protocols.
	   */
	  private static boolean useNewInvoke;
	  private static java.lang.reflect.Method $method_create_0;
	  private static java.lang.reflect.Method $method_delete_1;
	  private static java.lang.reflect.Method $method_probe_2;

	  // Falls back to the operation-based call protocol when RemoteRef has no method-based invoke
	  static
	  {
	    try {
	      java.lang.Class<?> refClass = loadClass("java.rmi.server.RemoteRef");
	      // The returned Method is discarded; the lookup only tests whether RemoteRef has
	      // invoke(Remote, Method, Object[], long), and a NoSuchMethodException jumps to the catch
	      // below.
	      refClass.getMethod("invoke", new Class[] { loadClass("java.rmi.Remote"), loadClass("java.lang.reflect.Method"), loadClass("[Ljava.lang.Object;"), Long.TYPE }) ;

	      // Set before the three lookups, so if one of them throws NoSuchMethodException the catch
	      // resets the flag to false and the calls fall back to the older protocol.
	      useNewInvoke = true;

	      $method_create_0 = loadClass("edu.belrivan.cs.geni.dicloud.server.S3Interface").getMethod("create", new Class[] { loadClass("java.util.Properties") });
	      $method_delete_1 = loadClass("edu.belrivan.cs.geni.dicloud.server.S3Interface").getMethod("delete", new Class[] { loadClass("java.util.Properties") });
	      $method_probe_2 = loadClass("edu.belrivan.cs.geni.dicloud.server.S3Interface").getMethod("probe", new Class[] { loadClass("java.util.Properties") });
	    }
	    catch (java.lang.NoSuchMethodException e)
	    {
	      useNewInvoke = false;
	    }
	  }

	  /**
	   * This constructor leaves the reference unassigned; calls need a stub built with a
	   * RemoteRef.
	   */
	  public S3Server_Stub()
	  {
	  }

	  public S3Server_Stub(java.rmi.server.RemoteRef ref)
	  {
	    super(ref);
	  }

	  public java.util.Properties create(java.util.Properties properties) throws Exception, java.rmi.RemoteException
	  {
	    if (useNewInvoke) {
	      // The trailing long is this method's own hash, distinct from the interface hash used by
	      // the older protocol.
	      Object result = this.ref.invoke(this, $method_create_0, new Object[] { properties }, -1356493000849162159L);

	      return ((java.util.Properties)result);
	    }

	    java.rmi.server.RemoteCall call = this.ref.newCall(this, operations, 0, 5718802125342608352L);
	    try {
	      java.io.ObjectOutput out = call.getOutputStream();
	      out.writeObject(properties);
	    } catch (java.io.IOException e) {
	      throw new java.rmi.MarshalException("error marshalling arguments", e);
	    }
	    // Sends the marshalled argument and waits for the reply; an exception thrown here
	    // propagates before any result is read.
	    this.ref.invoke(call);
	    try {
	      java.io.ObjectInput in = call.getInputStream();
	      java.util.Properties returned = (java.util.Properties)in.readObject();
	      return returned;
	    } catch (java.io.IOException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    } catch (java.lang.ClassNotFoundException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    }
	    finally {
	      // Runs after a successful read and after an unmarshalling failure alike, so the call is
	      // released in both cases.
	      this.ref.done(call);
	    }
	  }

	  public java.util.Properties delete(java.util.Properties properties) throws Exception, java.rmi.RemoteException
	  {
	    if (useNewInvoke) {
	      Object result = this.ref.invoke(this, $method_delete_1, new Object[] { properties }, 8386684853086596137L);

	      return ((java.util.Properties)result);
	    }

	    java.rmi.server.RemoteCall call = this.ref.newCall(this, operations, 1, 5718802125342608352L);
	    try {
	      java.io.ObjectOutput out = call.getOutputStream();
	      out.writeObject(properties);
	    } catch (java.io.IOException e) {
	      throw new java.rmi.MarshalException("error marshalling arguments", e);
	    }
	    this.ref.invoke(call);
	    try {
	      java.io.ObjectInput in = call.getInputStream();
	      java.util.Properties returned = (java.util.Properties)in.readObject();
	      return returned;
	    } catch (java.io.IOException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    } catch (java.lang.ClassNotFoundException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    }
	    finally {
	      this.ref.done(call);
	    }
	  }

	  public java.util.Properties probe(java.util.Properties properties) throws Exception, java.rmi.RemoteException
	  {
	    if (useNewInvoke) {
	      Object result = this.ref.invoke(this, $method_probe_2, new Object[] { properties }, -8006342660688242556L);

	      return ((java.util.Properties)result);
	    }

	    java.rmi.server.RemoteCall call = this.ref.newCall(this, operations, 2, 5718802125342608352L);
	    try {
	      java.io.ObjectOutput out = call.getOutputStream();
	      out.writeObject(properties);
	    } catch (java.io.IOException e) {
	      throw new java.rmi.MarshalException("error marshalling arguments", e);
	    }
	    this.ref.invoke(call);
	    try {
	      java.io.ObjectInput in = call.getInputStream();
	      java.util.Properties returned = (java.util.Properties)in.readObject();
	      return returned;
	    } catch (java.io.IOException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    } catch (java.lang.ClassNotFoundException e) {
	      throw new java.rmi.UnmarshalException("error unmarshalling return", e);
	    }
	    finally {
	      this.ref.done(call);
	    }
	  }

	  /**
	   * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class during
	   * static initialization surfaces as an Error rather than reaching the NoSuchMethodException
	   * handler.
	   */
	  static java.lang.Class loadClass(String className)
	  {
	    try
	    {
	      return java.lang.Class.forName(className);
	    } catch (java.lang.ClassNotFoundException e) {
	      throw new java.lang.NoClassDefFoundError(e.getMessage());
	    }
	  }

	  static java.lang.Class remoteRefClass;
	  static java.lang.Class remoteClass;
	  static java.lang.Class methodClass;
	  static java.lang.Class objectArrayClass;
	  static java.lang.Class s3InterfaceClass;
	  static java.lang.Class propertiesClass;
}
