/*
 * Base for factories that cache objects by id together with usage statistics and release them on
 * demand. Subclasses create objects in request and decide through canRelease and cleanup which may
 * be dropped and what to free. A released entry stays in the cache with a null object and a raised
 * release count, so hasSharedInstance, set and getRegisteredObjects still see it. Each instance
 * offers itself to FactoryManager on construction.
 */
package com.lf.commons.lang;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.strategy.NeverStrategy;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public abstract class ManagedFactory
 {
  /**
   * Maps each id to its entry; an entry with a null object counts as released.
   */
  protected Hashtable<Object, ManagedObject> cacheObjectByID;

  public ManagedFactory()
   {
    FactoryManager.registerFactory(this);
    cacheObjectByID = new Hashtable<Object, ManagedObject>(0);
   }

  protected void finalize() throws Throwable
   {
    super.finalize();

    if (cacheObjectByID != null)
      cacheObjectByID.clear();
   }

  public abstract Object request(Object id);

  public abstract boolean canRelease(Object id);

  public abstract void cleanup(Object id);

  public boolean hasSharedInstance(Object id)
   {
    ManagedObject managed = cacheObjectByID.get(id);

    // True only while the entry is loaded, not merely registered.
    return (managed != null) && (managed.object != null);
   }

  public void releaseForced()
   {
    Enumeration<Object> en = cacheObjectByID.keys();

    while (en.hasMoreElements())
     {
      Object        id   = en.nextElement();
      ManagedObject item = cacheObjectByID.get(id);

      // Entries with no strategy or a NeverStrategy are kept; every other loaded entry the
      // subclass allows is released, whatever its strategy would decide.
      if ((item.object == null) || !canRelease(id) || (item.strategy == null))
        continue;

      if (item.strategy instanceof NeverStrategy)
        continue;

      cleanup(id);
      item.object = null;
      item.lastRequest  = null;
      item.requestCount = 0;
      item.releaseCount++;
     }
   }

  public void releaseByStrategy()
   {
    Enumeration<Object> en = cacheObjectByID.keys();

    while (en.hasMoreElements())
     {
      Object        id   = en.nextElement();
      ManagedObject item = cacheObjectByID.get(id);

      // Unlike releaseForced, the strategy itself decides here whether the entry is due.
      if ((item.object == null) || !canRelease(id) || (item.strategy == null) || !item.strategy.canRelease(item))
        continue;

      String name     = (item.object   != null) ? item.object.getClass().getName() : "?";
      String strategy = (item.strategy != null) ? item.strategy.toString()         : "?";

      CommonsSettings.logMessage(Level.CONFIG, "Released object " + name + " (strategy " + strategy + ')');
      cleanup(id);
      item.object = null;
      item.lastRequest  = null;
      item.requestCount = 0;
      item.releaseCount++;
     }
   }

  public ManagedObject[] getRegisteredObjects()
   {
    @SuppressWarnings ("all")
    Vector<Object>     sorter = new Vector<Object>(0);
    Enumeration<Object> en     = cacheObjectByID.keys();

    while (en.hasMoreElements())
      sorter.addElement(en.nextElement());

    Comparator comparator = new Comparator()
     {
      public int compare(Object o1, Object o2)
       {
        String text1 = String.valueOf(o1);
        String text2 = String.valueOf(o2);

        return text1.compareTo(text2);
       }
     };

    // Ids sort by their text, so 10 comes before 9.
    Collections.sort(sorter, comparator);

    int             size  = sorter.size();
    ManagedObject[] array = new ManagedObject[size];

    for (int i = 0; i < size; i++)
      array[i] = cacheObjectByID.get(sorter.elementAt(i));

    sorter.removeAllElements();

    return array;
   }

  public void release(Object id)
   {
    ManagedObject item = cacheObjectByID.get(id);

    // A released entry, or one the subclass refuses, is left unchanged; unlike the other release
    // methods, no strategy is consulted.
    if (item.object == null)
      return;

    if (!canRelease(id))
      return;

    cleanup(id);
    item.object = null;
    item.lastRequest  = null;
    item.requestCount = 0;
    item.releaseCount++;
   }

  /**
   * Swaps the object of an existing entry without touching its statistics; an unknown id stores
   * nothing and gives null.
   */
  public Object set(Object id, Object obj)
   {
    ManagedObject item = cacheObjectByID.get(id);

    if (item == null)
      return null;
    else
     {
      Object oldobj = item.object;

      item.object = obj;

      return oldobj;
     }
   }
 }
