/*
 * Declares a final class with no members, state or behaviour.
 */
package com.lf.vfslib.resource;

public final class ResourceLocator
{
}
