/*
 * Caches EJB home objects by JNDI name behind one lazily created, process-wide instance that owns
 * a single naming context. getInstance builds that instance on its first call, opening a default
 * InitialContext. lookup serves each name from the map and goes to the context, narrowing to the
 * requested home type, only on a miss. Both methods are synchronized, so concurrent callers share
 * one context and never insert the same name twice.
 */
package com.dorrevex.common;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EJBHomeFactory
{

  /**
   * Keyed by JNDI name only, so a later lookup of the same name returns the cached home whatever
   * homeClass it passes.
   */
  private Map homeMap = new HashMap ();

  // --- The InitialContext
  private Context context = null;

  // --- Hold an instance of this class so it can be implemented as a Singleton
  private static EJBHomeFactory instance = null;

  // ------------------------------------------------------------
  // --- Constructor. This is not allowed to be public.
  private EJBHomeFactory ()
          throws NamingException
  {
    context = new InitialContext ();
  }

  // ------------------------------------------------------------
  // --- This is the only way to get an instance of this class
  // --- EJBHomeFactory (Singleton Pattern)
  public static synchronized EJBHomeFactory getInstance ()
          throws NamingException
  {
    if (instance == null)
    {
      instance = new EJBHomeFactory ();
    }
    return instance;
  }

  // ------------------------------------------------------------
  // --- This method do a Context.lookup and narrow the result
  // --- to an instance of Home interface.
  public synchronized Object lookup (String jndiName, Class homeClass)
          throws NamingException
  {
    Object objref = null;

    // --- Pick up from the hashtable first
    Object homeobject = homeMap.get (jndiName);

    // --- Look up for new home if nothing on the homeMap
    if (homeobject == null)
    {
      // --- look up and narrow
      objref = context.lookup (jndiName);
      // Narrowing converts the raw lookup result, which may be a remote stub, into the home
      // interface type, where a plain cast might not work.
      homeobject = PortableRemoteObject.narrow (objref, homeClass);
      homeMap.put (jndiName, homeobject);
    }
    return homeobject;
  }

  // ------------------------------------------------------------

  public void setContext (Context context)
  {
    // Homes already in homeMap stay cached and are not looked up again through the new context.
    this.context = context;
  }

}
