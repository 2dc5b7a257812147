/*
 * Static helpers for arrays, call stack inspection, hex formatting and opening URIs. addToArray
 * and elementOf handle any array type through reflection, with mapToPrimitive letting wrapper and
 * primitive types be compared; getMethod and isMethodCalled read the current thread's stack trace.
 */
package com.lf.commons.lang;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.Localize;

import java.awt.Desktop;
import java.beans.Beans;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.logging.Level;

/**
 * Thread-safe.
 */

public final class JavaUtils
 {
  /**
   * Falls back to a newline when the system property is absent.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * No instances allowed.
   */
  @Localize ({@Localize.Variable (name = "NUMBER_LOCALE", value = "US")})
  public JavaUtils() throws InstantiationException
   {
    if (!Beans.isDesignTime())
      throw new InstantiationException("Do not use this constructor!");
   }

  /**
   * @throws IllegalArgumentException If an incompatible data type was provided.
   */

  public static Object addToArray(Object array, Object newval)
   {
    // A null array fails with NullPointerException here.
    if (!array.getClass().isArray())
      throw new IllegalArgumentException("First parameter must be an array");

    Class arrayclazz = array.getClass().getComponentType();

    // Wrapper component types are mapped too, so an Integer[] and an Integer value are compared as
    // int and int.
    if (!arrayclazz.isPrimitive())
      arrayclazz = mapToPrimitive(arrayclazz);

    // A null value skips the type check.
    if (newval != null)
     {
      Class newvalclazz = newval.getClass();

      // Only a primitive array maps the value too, so an Integer still fits an Object[] or Number[].
      if (!newvalclazz.isPrimitive() && arrayclazz.isPrimitive())
        newvalclazz = mapToPrimitive(newvalclazz);

      // No widening is applied: a Short offered to an int[] is rejected, because short and int are
      // different classes.
      if (!arrayclazz.isAssignableFrom(newvalclazz))
       {
        String msg = "Incompatible data types: " + arrayclazz.getName() + " != " + newvalclazz.getName();

        throw new IllegalArgumentException(msg);
       }
     }

    // The real component type is restored for allocation, so an Integer[] grows as Integer[], not
    // int[].
    arrayclazz = array.getClass().getComponentType();

    Object temp = Array.newInstance(arrayclazz, Array.getLength(array) + 1);

    System.arraycopy(array, 0, temp, 0, Array.getLength(array));
    // For a primitive array the wrapper is unwrapped on store; adding 3 to {1, 2} gives a new
    // array {1, 2, 3}.
    Array.set(temp, Array.getLength(array), newval);

    return temp;
   }

  public static boolean elementOf(Object object, Object array)
   {
    if (array.getClass().isArray())
     {
      for (int i = 0; i < Array.getLength(array); i++)
       {
        Object arrayobj = Array.get(array, i);

        // Null elements never match, so a null object is never found; a non-array always gives
        // false.
        if ((arrayobj != null) && arrayobj.equals(object))
          return true;
       }
     }

    return false;
   }

  public static Class mapToPrimitive(Class clazz)
   {
    if (clazz.equals(Boolean.class))
      return boolean.class;
    else if (clazz.equals(Byte.class))
      return byte.class;
    else if (clazz.equals(Character.class))
      return char.class;
    else if (clazz.equals(Short.class))
      return short.class;
    else if (clazz.equals(Integer.class))
      return int.class;
    else if (clazz.equals(Long.class))
      return long.class;
    else if (clazz.equals(Float.class))
      return float.class;
    else if (clazz.equals(Double.class))
      return double.class;
    else if (clazz.equals(Void.class))
      return void.class;
    else
      return clazz;
   }

  public static String getMethod(boolean full)
   {
    boolean                found = false;
    StackTraceElement[]    trace = Thread.currentThread().getStackTrace();

    for (int i = 0; i < trace.length; i++)
     {
      String clazz  = trace[i].getClassName();
      String method = trace[i].getMethodName();

      // The frame after the first JavaUtils frame is the caller of getMethod, giving e.g.
      // com.x.Foo.bar() in full or Foo.bar() in short. Null is returned if no such frame exists.
      if (found)
        if (full)
          return clazz + '.' + method + "()";
        else
          return clazz.substring(clazz.lastIndexOf('.') + 1) + '.' + method + "()";
      else if (clazz.equals(JavaUtils.class.getName()))
        found = true;
     }

    return null;
   }

  public static String convertToHex(byte b, boolean uppercase)
   {
    // Yields the unsigned value 0 to 255: -1 becomes 127 + 128 = 255, written as ff.
    int    value = (b & 127) + ((b < 0) ? 128 : 0);
    // Pads to two digits, so 10 becomes 0a.
    String ret   = (value < 16) ? "0" : "";

    ret += uppercase ? Integer.toHexString(value).toUpperCase() : Integer.toHexString(value);

    return ret;
   }

  public static boolean isMethodCalled(Class clazz, String method)
   {
    String                pattern = clazz.getName() + '.' + method;
    StackTraceElement[]   trace = Thread.currentThread().getStackTrace();

    // Matches the exact class and method name anywhere on the stack, so overloads are not told
    // apart. The frame names the class that declares the running code, so that class must be
    // passed, not a subclass.
    for (int i = trace.length - 1; i >= 0; i--)
     {
      String value = trace[i].getClassName() + '.' + trace[i].getMethodName();

      if (value.equals(pattern))
        return true;
     }

    return false;
   }

  public static void browse(String uri)
   {
    if (uri == null)
     {
      CommonsSettings.log(Level.WARNING, "Desired URL " + uri + " is invalid and cannot be browsed");

      return;
     }

    // A help id that cannot be shown is logged and then handed to the desktop browser like any
    // other URI.
    if (uri.startsWith("javahelp://"))
      try
       {
        CommonsSettings.showHelpDelegated(uri);

        return;
       }
      catch (Exception exc)
       {
        CommonsSettings.log(Level.WARNING, "Help system ID \"" + uri + "\" is invalid");
       }
    else if (uri.startsWith("dummy://"))
      return;

    // Without desktop support, or when the URI is malformed or the browser fails, nothing happens.
    try
     {
      if (Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(new URI(uri));
     }
    catch (Exception exc)
     {
      // Ignore!
     }
   }
 }
