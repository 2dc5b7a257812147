/*
 * Reads a list of character sets from a configuration resource once, at construction, and keeps it
 * in hash tables keyed by the upper-cased set name. Numbered keys CS_1_NAME, CS_2_NAME and so on
 * are read in order until the first one that cannot be fetched. Each set may carry numbered
 * aliases and a MIME name. The tables are filled only by installInitialCaches and emptied by
 * finalize.
 */
package com.lf.commons.i18n;

import com.lf.commons.config.Configuration;
import com.lf.commons.lang.JavaUtils;
import com.lf.commons.resource.ResourceLocator;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * <p>
 * Caches the character sets listed in the resource file
 * <code>character-sets.conf</code>: their names, aliases and
 * MIME names, keyed by the upper-cased character set name.
 * </p>
 */
public class IANACharsets {

   /**
    * Variable for MIME-Caching
    */
   protected Hashtable<String, String> cacheMIMEByName;

   /**
    * Variable for MIME-Caching
    */
   protected Hashtable<String, String> cacheNameByMIME;

   /**
    * Variable for Alias-Caching
    */
   protected Hashtable<String, String[]> cacheAliasesByName;

   /**
    * Variable for Alias-Caching
    */
   protected Hashtable<String, String> cacheNameByAlias;

   /**
    * Variable for Name-Caching
    */
   protected Hashtable<String, String> cacheNormalized;

   /**
    * Name of the resource file the character sets are read from.
    */
   protected String resourceFile;

   // Constructors -----------------------------------------------------------

   /**
    * Base constructor
    */
   public IANACharsets()
   {
      super();
      // The file name must be set before installInitialCaches runs, because that method opens it.
      resourceFile = "character-sets.conf";
      this.installInitialCaches();
   }

   /**
    * Installs the chaches for the IANACharsets instance.
    */
   protected void installInitialCaches()
   {
      this.cacheAliasesByName = new Hashtable<String, String[]>(0);
      this.cacheMIMEByName = new Hashtable<String, String>(0);
      this.cacheNormalized = new Hashtable<String, String>(0);

      Configuration config;
      int index;
      boolean finished;
      // The name is resolved by Class.getResourceAsStream relative to the package of
      // ResourceLocator. Any failure to open or read it becomes a RuntimeException, so
      // construction fails.
      try (InputStream istream = ResourceLocator.class.getResourceAsStream(resourceFile))
      {
         config = new Configuration();
         config.read(istream);

         index = 1;
         finished = false;
      }
      catch (Exception e)
      {
         throw new RuntimeException("Resource file could not be imported!");
      }

      // Each pass handles one index n. The first CS_n_NAME lookup that throws ends the loop, so a
      // gap in the numbering hides every later entry.
      while (!finished)
      {
         String name, normalized, aliases[] = null;
         int aliasindex;

         try
         {
            name = (String) config.getObject("CS_" + index + "_NAME", String.class.getName());
            // Upper-casing gives the table key, so a name of utf-8 is stored under UTF-8.
            // cacheNormalized maps that key back to the spelling from the file.
            normalized = name.toUpperCase();
            aliasindex = 1;
         }
         catch (Exception e)
         {
            finished = true;
            continue;
         }

         try
         {
            // Aliases are read as CS_n_AKA_1, CS_n_AKA_2 and so on until the first one missing; -1
            // in aliasindex marks that stop.
            String alias = (String) config.getObject("CS_" + index
               + "_AKA_" + aliasindex, String.class.getName());
            aliases = new String[]{ alias };
            aliasindex++;
         }
         catch (Exception e)
         {
            aliasindex = -1;
         }
         while (aliasindex != -1)
         {
            try
            {
               String alias = (String) config.getObject("CS_" + index
                  + "_AKA_" + aliasindex, String.class.getName());

               aliases = (String[]) JavaUtils.addToArray(aliases, alias);
               aliasindex++;
            }
            catch (Exception e)
            {
               aliasindex = -1;
            }
         }

         // Without a CS_n_AKA_1 entry, aliases stays null and the set gets no alias entry at all.
         if (aliases != null)
         {
            cacheAliasesByName.put(normalized, aliases);
         }

         String mime;

         try
         {
            mime = (String) config.getObject("CS_" + index
               + "_MIME", String.class.getName());
         }
         catch (Exception e)
         {
            // A set with no CS_n_MIME key uses its own name from the file as its MIME name.
            mime = name;
         }

         cacheMIMEByName.put(normalized, mime);
         cacheNormalized.put(normalized, name);
         index++;
      }
   }

   // Overwritten Object methods --------------------------------------------

   protected void finalize() throws Throwable
   {
      super.finalize();

      // Each table is cleared only if it exists; the null checks cover the tables that
      // installInitialCaches does not create.
      if (this.cacheMIMEByName != null) this.cacheMIMEByName.clear();
      if (this.cacheNameByMIME != null) this.cacheNameByMIME.clear();
      if (this.cacheAliasesByName != null) this.cacheAliasesByName.clear();
      if (this.cacheNameByAlias != null) this.cacheNameByAlias.clear();
      if (this.cacheNormalized != null) this.cacheNormalized.clear();
   }
}
