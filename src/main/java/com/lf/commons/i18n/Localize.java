package com.lf.commons.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Use this annotation, if you want to define automatic localization
 * of literals or codec of the class, this Annotation is used with.
 * </p>
 * Runtime retention is required so the annotation can be read through reflection; it is allowed
 * only on constructors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.CONSTRUCTOR})
public @interface Localize
{
   /**
    * <p>
    * Describes a variable definition.
    * </p>
    *
    */
   public @interface Variable
   {
      /**
       * Name used to find this variable.
       */
      public String name();
      public String value();
   }

   /**
    * Variables for localization.
    */
   public Variable[] value();
}
