/*
 * Declares an empty final class with no members, so it cannot be subclassed.
 */
package com.lf.commons.resource;

public final class ResourceLocator 
{
}
