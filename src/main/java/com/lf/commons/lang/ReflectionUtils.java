/*
 * Reflection helpers that test class ancestry, read fields regardless of access, create instances
 * by class name and call methods by name. The creation and call helpers catch every Throwable and
 * return null, printing the stack trace unless silent is set.
 */
package com.lf.commons.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Thread-safe.
 */

public class ReflectionUtils
 {
  public static boolean isSubclassing(Class clazz, Class superclass)
   {
    try
     {
      Class next = clazz;

      // Only ancestors above clazz count, not clazz itself or its interfaces: Integer subclasses
      // Number, but Number does not subclass Number. A null class yields false.
      while (next.getSuperclass() != null)
       {
        if (next.getSuperclass().equals(superclass))
          return true;

        next = next.getSuperclass();
       } // while (next.getSuperclass() != null)

      return false;
     }
    catch (Exception exc)
     {
      return false;
     }
   }

  public static Object getDeclaredField(Object target, String name)
   throws NoSuchFieldException, IllegalAccessException
   {
    // Finds only fields declared on the runtime class itself, not inherited ones; the
    // three-argument form reaches those.
    Field field = target.getClass().getDeclaredField(name);

    field.setAccessible(true);

    return field.get(target);
   }

  public static Object getDeclaredField(Object target, Class clazz, String name)
   throws NoSuchFieldException, IllegalAccessException
   {
    // Null means the runtime class of the target.
    if (clazz == null)
      clazz = target.getClass();

    Field field = clazz.getDeclaredField(name);

    field.setAccessible(true);

    return field.get(target);
   }

  public static Object newInstance(boolean silent, String classname, Class[] paramtypes, Object... initargs)
   {
    try
     {
      // Null parameter types select the no-argument constructor; otherwise getConstructor finds
      // public constructors only.
      if (paramtypes == null)
        return Class.forName(classname).newInstance();
      else
        return Class.forName(classname).getConstructor(paramtypes).newInstance(initargs);
     }
    catch (Throwable e)
     {
      if (!silent)
        e.printStackTrace();
     }

    return null;
   }

  public static Object newInstance(String classname, boolean silent, String[] paramtypes, Object... initargs)
   {
    try
     {
      if (paramtypes == null)
        return Class.forName(classname).newInstance();
      else
       {
        Class[] classes = new Class[0];

        // Each type name is loaded and appended in order to build the constructor signature.
        for (String next : paramtypes)
          classes = (Class[]) JavaUtils.addToArray(classes, Class.forName(next));

        return Class.forName(classname).getConstructor(classes).newInstance(initargs);
       }
     }
    catch (Throwable e)
     {
      if (!silent)
        e.printStackTrace();
     }

    return null;
   }

  public static Object invoke(boolean silent, Object target, String methodname, Class[] paramtypes, Object... args)
   {
    try
     {
      if (paramtypes == null) // No parameters?
       {
        Method method = null;

        try
         {
          // getMethod finds public methods, inherited ones included; if that fails,
          // getDeclaredMethod looks at any access level, but only on the runtime class.
          method = target.getClass().getMethod(methodname);
         }
        catch (Throwable e)
         {
          // Ignore!
         }

        if (method == null)
          method = target.getClass().getDeclaredMethod(methodname);

        method.setAccessible(true);

        return method.invoke(target);
       }
      else // Target method has parameters
       {
        Method method = null;

        try
         {
          method = target.getClass().getMethod(methodname, paramtypes);
         }
        catch (Throwable e)
         {
          // Ignore!
         }

        if (method == null)
          method = target.getClass().getDeclaredMethod(methodname, paramtypes);

        method.setAccessible(true);

        // A void method also yields null, as does any failure, so null alone does not tell them
        // apart.
        return method.invoke(target, args);
       }
     }
    catch (Throwable e)
     {
      if (!silent)
        e.printStackTrace();
     }

    return null;
   }
 }
