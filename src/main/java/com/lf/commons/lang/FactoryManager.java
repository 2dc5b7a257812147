/*
 * Keeps one registered factory per class name in a shared table; a later factory of the same class
 * is ignored, so the first one stays.
 */
package com.lf.commons.lang;

import java.util.Hashtable;

/**
 * This class is thread safe.
 */

public class FactoryManager
 {
  protected static final Hashtable<String, ManagedFactory> cacheFactoryByClass = new Hashtable<String, ManagedFactory>(0);

  public static void registerFactory(ManagedFactory factory)
   {
    synchronized (cacheFactoryByClass)
     {
      String name = factory.getClass().getName();

      if (!cacheFactoryByClass.containsKey(name))
        cacheFactoryByClass.put(name, factory);
     }
   }
 }
