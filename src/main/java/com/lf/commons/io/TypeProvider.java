package com.lf.commons.io;

import java.util.Hashtable;

/**
 * Returns descriptive type information for a resource as key to value pairs.
 */
public interface TypeProvider
 {
  public Hashtable<String, Object> getInfo(Object resource);
 }
