/*
 * Builds lookup tables between ISO 639-1 codes, ISO 639-2 codes and language names from a
 * languages.conf resource chosen by the log locale of the shared CommonsSettings. The constructor
 * fills the name and 639-2 tables at once. The tables from 639-2 to 639-1 and from 639-1 to 639-2
 * are derived on the first call of get639_1By639_2 and get639_2By639_1 respectively; each uses the
 * exception from its still-null table as the signal to build it. get639_2Synonyms reads only the
 * tables filled at construction.
 */
package com.lf.commons.i18n;

import com.lf.commons.config.Configuration;
import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.JavaUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>
 * A lookup class for the language codes of ISO 639-1 (two characters)
 * and ISO 639-2 (three characters) and the language names, read from
 * the <code>languages.conf</code> resource of the log locale.
 * </p>
 */
public class LanguageCodes
{
   /**
    * Maps a two-character code to all names of its language, as split from LANG_n_NAME.
    */
   protected Hashtable<String, String[]> cacheNameBy639_1;
   /**
    * Maps each three-character code to the names array of its entry, so all codes of one entry
    * share one array.
    */
   protected Hashtable<String, String[]> cacheNameBy639_2;
   protected Hashtable<String, String> cache639_1ByName;
   /**
    * This table and cache639_2By639_1 stay null until the first call of the matching getter.
    */
   protected Hashtable<String, String> cache639_1By639_2;
   protected Hashtable<String, String[]> cache639_2ByName;
   protected Hashtable<String, String[]> cache639_2By639_1;
   protected Hashtable<Locale, Hashtable<String, String[]>> cacheTranslations;

   protected Locale locale;

   public LanguageCodes()
   {
      super();
      this.installInitialCaches();
   }

   protected void installInitialCaches()
   {
      CommonsSettings settings = CommonsSettings.getSharedInstance();
      this.locale = settings.getLogLocale();
      this.cacheNameBy639_1 = new Hashtable<String, String[]>(0);
      this.cacheNameBy639_2 = new Hashtable<String, String[]>(0);
      this.cache639_2ByName = new Hashtable<String, String[]>(0);

      Configuration config;
      int index;
      boolean finished;
      // The path is resolved relative to the package of CommonsSettings, so a log locale de gives
      // i18n/de/languages.conf there. A missing or unreadable file aborts construction with a
      // RuntimeException.
      try (InputStream istream = CommonsSettings.class.getResourceAsStream("i18n/" + locale + "/languages.conf"))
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

      // Entries are numbered LANG_1, LANG_2 and so on; the first LANG_n_NAME that cannot be read
      // ends the loop.
      while (!finished)
      {
         String[] names, codes;

         try
         {
            String name = (String) config.getObject("LANG_" + index + "_NAME", String.class.getName());
            // Names are split on ';' and trimmed, so "French; Français" gives two names. The
            // derived tables match only on the first name.
            StringTokenizer tokenizer = new StringTokenizer(name, ";");
            names = new String[tokenizer.countTokens()];
            int pos = 0;

            while (tokenizer.hasMoreTokens())
            {
               names[pos] = tokenizer.nextToken().trim();
               pos++;
            }
         }
         catch (Exception e)
         {
            finished = true;
            continue;
         }

         try
         {
            // The 639-1 code is optional; an entry without one is still kept under its 639-2
            // codes.
            String iso639_1 = (String) config.getObject("LANG_" + index + "_ISO639-1", String.class.getName());
            this.cacheNameBy639_1.put(iso639_1, names);
         }
         catch (Exception e)
         {
         }

         try
         {
            String code = (String) config.getObject("LANG_" + index + "_ISO639-2", String.class.getName());
            // Several 639-2 codes are split on '/', so "fre/fra" maps both fre and fra to the
            // names of this entry.
            StringTokenizer tokenizer = new StringTokenizer(code, "/");
            codes = new String[tokenizer.countTokens()];
            int pos = 0;
            while (tokenizer.hasMoreTokens())
            {
               codes[pos] = tokenizer.nextToken().trim();
               this.cacheNameBy639_2.put(codes[pos], names);
               pos++;
            }
         }
         catch (Exception e)
         {
            // Unlike the 639-1 code, a missing 639-2 code aborts construction.
            throw new RuntimeException("No ISO 639-2 code found for language " + names[0] + '!');
         }

         try
         {
            for (int i = 0; i < names.length; i++)
            {
               // Each name maps to the codes array of this entry; if two entries share a name, the
               // later one wins.
               this.cache639_2ByName.put(names[i], codes);
            }
         }
         catch (Exception e)
         {
         }
         index++;
      }
   }

   protected void finalize() throws Throwable
   {
      super.finalize();

      if (this.cacheNameBy639_1 != null) this.cacheNameBy639_1.clear();
      if (this.cacheNameBy639_2 != null) this.cacheNameBy639_2.clear();
      if (this.cache639_1ByName != null) this.cache639_1ByName.clear();
      if (this.cache639_2ByName != null) this.cache639_2ByName.clear();
      if (this.cache639_1By639_2 != null) this.cache639_1By639_2.clear();
      if (this.cache639_2By639_1 != null) this.cache639_2By639_1.clear();

      if (this.cacheTranslations != null)
      {
         // Each per-locale table of translations is cleared before the outer table.
         Enumeration enumeration = this.cacheTranslations.keys();
         Hashtable hash;

         while (enumeration.hasMoreElements())
         {
            hash = this.cacheTranslations.get(enumeration.nextElement());
            hash.clear();
         }
         this.cacheTranslations.clear();
      }
   }

   /**
    * <p>
    * Translates an ISO 639-2 three-character language
    * code to an ISO 639-1 two-character code. The lookup
    * table is built on first use.
    * </p>
    *
    * @param code code to translate
    * @return translation
    */
   public String get639_1By639_2(String code)
   {
      try
      {
         // On the first call the table is null and get throws, so the catch builds it; later
         // misses just return null. A null code also throws here and again below, so that
         // exception reaches the caller.
         return (this.cache639_1By639_2.get(code));
      }
      catch (Exception e)
      {
         if (this.cache639_1By639_2 == null)
         {
            this.cache639_1By639_2 = new Hashtable<String, String>(0);
            Enumeration enumeration = this.cacheNameBy639_1.keys();
            String iso639_1, name, iso639_2;
            String[] names;
            int counter;
            Enumeration enumeration2;

            while (enumeration.hasMoreElements())
            {
               iso639_1 = (String) enumeration.nextElement();
               names = this.cacheNameBy639_1.get(iso639_1);
               // Each language is matched by the first name of its 639-1 entry against every name
               // of each 639-2 entry.
               name = names[0];
               counter = 0;
               enumeration2 = this.cacheNameBy639_2.keys();

               while (enumeration2.hasMoreElements())
               {
                  iso639_2 = (String) enumeration2.nextElement();
                  names = this.cacheNameBy639_2.get(iso639_2);

                  for (int i = 0; i < names.length; i++)
                  {
                     if (names[i].equals(name))
                     {
                        this.cache639_1By639_2.put(iso639_2, iso639_1);
                        counter++;
                     }
                  }
                  // Scanning stops once two matches are counted, so fr finds fre and fra and ends.
                  // If more codes match, Hashtable key order decides which two are kept.
                  if (counter == 2) break;
               }
            }
         }
         return (this.cache639_1By639_2.get(code));
      }
   }

   /**
    * <p>
    * Translates an ISO 639-1 two-character language code to the
    * ISO 639-2 three-character codes; also synonyms!
    * The lookup table is built on first use.
    * </p>
    *
    * @param code code to translate
    * @return translation
    */
   public String[] get639_2By639_1(String code){
      try {
         // This uses the same lazy build as get639_1By639_2: a null table throws, and the catch
         // fills it once.
         return (this.cache639_2By639_1.get(code));
      } catch (Exception e){
         if (this.cache639_2By639_1 == null){
            this.cache639_2By639_1 = new Hashtable<String, String[]>(0);
            Enumeration enumeration = this.cacheNameBy639_1.keys();
            String iso639_1, name;
            String[] names, codes;

            while (enumeration.hasMoreElements()){
               iso639_1 = (String) enumeration.nextElement();
               names = this.cacheNameBy639_1.get(iso639_1);
               name = names[0];
               // The 639-2 codes come from the first name of the 639-1 entry, so fr with first
               // name French gives [fre, fra].
               codes = this.cache639_2ByName.get(name);
               this.cache639_2By639_1.put(iso639_1, codes);
            }
         }
         return (this.cache639_2By639_1.get(code));
      }
   }

   /**
    * <p>
    * Delivers the other ISO639-2 codes that are synonyms of the
    * given code, or null if there are none.
    * </p>
    *
    * @param code the wanted ISO639-2 code
    */
   public String[] get639_2Synonyms(String code)
   {
      String names[], codes[], result[];
      // A null code makes Hashtable.get throw here; an unknown code returns null.
      names = this.cacheNameBy639_2.get(code);

      if (names == null) return null;

      codes = this.cache639_2ByName.get(names[0]);
      if (codes == null) return null;

      result = new String[0];

      // Keeps every code of the language except the given one, so fre gives [fra]. A language
      // whose only code is the given one yields null rather than an empty array.
      for (int i = 0; i < codes.length; i++)
      {
         if (!codes[i].equals(code))
         {
            result = (String[]) JavaUtils.addToArray(result, codes[i]);
         }
      }
      if (result.length == 0) return null;

      return result;
   }

}
