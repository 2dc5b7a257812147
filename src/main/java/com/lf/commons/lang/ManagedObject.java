/*
 * Records one cached object of a managed factory with its id, release strategy and request and
 * release statistics; the factory updates these public fields directly.
 */
package com.lf.commons.lang;

import java.beans.Beans;
import java.util.Date;

/**
 * Used by ManagedFactory.
 */

public class ManagedObject
 {
  /**
   * Null while released; the entry itself stays in the factory's cache.
   */
  public Object          object;
  public Object          id;
  public String          classname;
  public ReleaseStrategy strategy;
  public Date            lastRequest;
  public int             requestCount;
  public int             releaseCount;

  /**
   * Used at design time.
   */

  public ManagedObject() throws InstantiationException
   {
    if (!Beans.isDesignTime())
      throw new InstantiationException("Do not use this constructor!");
   }

  public ManagedObject(
    Object object, Object id, String classname,
    ReleaseStrategy strategy, Date lastUsage, int usageCount, int releaseCount
  )
   {
    super();

    this.object      = object;
    this.id          = id;
    this.classname   = classname;
    this.strategy    = strategy;
    this.lastRequest = lastUsage;
    requestCount     = usageCount;
    this.releaseCount = releaseCount;
   }

  public String toString()
   {
    // A null id prints as an empty string.
    return (id == null) ? "" : String.valueOf(id);
   }
 }
