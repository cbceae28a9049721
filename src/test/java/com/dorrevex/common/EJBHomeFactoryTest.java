/*
 * Starts an RMI registry on a free loopback port and binds two remote greeter objects in it. It
 * then looks one up through a JNDI context from Util.getContext that carries a user name and
 * password. It also checks that EJBHomeFactory, given a context without credentials, returns the
 * same home object for repeated lookups of one name and a different object for another name. The
 * finally block unexports both objects and the registry, so no RMI listener or thread outlives the
 * test.
 */
package com.dorrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import javax.naming.Context;

import org.junit.Test;

import com.dorrevex.util.Util;

public class EJBHomeFactoryTest
{
  public interface GreeterHome extends Remote
  {
    String hello (String name) throws RemoteException;
  }

  static class Greeter implements GreeterHome
  {
    public String hello (String name)
    {
      return "hello " + name;
    }
  }

  private static final String FACTORY = "com.sun.jndi.rmi.registry.RegistryContextFactory";

  @Test
  public void contextFromUtilLooksUpAndCachesAHomeOverRmi () throws Exception
  {
    System.setProperty ("java.rmi.server.hostname", "127.0.0.1");
    RMIServerSocketFactory loopback = port -> new ServerSocket (port, 0,
            InetAddress.getLoopbackAddress ());
    // Binding port 0 lets the system pick an unused port. The probe is closed at once so the
    // registry can listen on that same number.
    ServerSocket probe = new ServerSocket (0, 0, InetAddress.getLoopbackAddress ());
    int port = probe.getLocalPort ();
    probe.close ();
    Registry registry = LocateRegistry.createRegistry (port, null, loopback);
    Greeter greeter = new Greeter ();
    // The second home is a lambda with different output ("hi " rather than "hello "), so a lookup
    // that wrongly returned the first home would fail the assertion on "OtherHome".
    GreeterHome other = name -> "hi " + name;
    try
    {
      registry.bind ("GreeterHome", UnicastRemoteObject.exportObject (greeter, 0,
              null, loopback));
      registry.bind ("OtherHome", UnicastRemoteObject.exportObject (other, 0, null, loopback));
      String url = "rmi://localhost:" + port;

      Context withCredentials = Util.getContext (FACTORY, url, "admin", "secret");
      assertEquals ("hello a", ((GreeterHome) withCredentials.lookup ("GreeterHome"))
              .hello ("a"));

      EJBHomeFactory factory = EJBHomeFactory.getInstance ();
      factory.setContext (Util.getContext (FACTORY, url));
      GreeterHome home = (GreeterHome) factory.lookup ("GreeterHome", GreeterHome.class);
      assertEquals ("hello b", home.hello ("b"));
      // assertSame, not assertEquals, proves the second lookup of "GreeterHome" came from the
      // factory's cache and not from a new remote lookup.
      assertSame (home, factory.lookup ("GreeterHome", GreeterHome.class));
      // A different name must still reach the registry: a cache keyed only on the class would
      // return the "hello" home here and fail.
      assertEquals ("hi c", ((GreeterHome) factory.lookup ("OtherHome", GreeterHome.class))
              .hello ("c"));
    } finally
    {
      UnicastRemoteObject.unexportObject (greeter, true);
      UnicastRemoteObject.unexportObject (other, true);
      // The registry is unexported after the bound objects, and with force set to true, so the
      // call does not wait for in-progress calls.
      UnicastRemoteObject.unexportObject (registry, true);
    }
  }
}
