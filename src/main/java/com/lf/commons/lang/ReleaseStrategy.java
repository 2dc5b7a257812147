/*
 * Decides whether a factory may now drop a cached entry's object.
 */
package com.lf.commons.lang;

public interface ReleaseStrategy
 {
  public boolean canRelease(ManagedObject managed);
 }
