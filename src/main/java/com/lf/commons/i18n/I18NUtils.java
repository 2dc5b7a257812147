package com.lf.commons.i18n;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.spi.Localization;
import com.lf.vfslib.net.VFSFileSystemManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;

/**
 * <p>
 * Static helpers for finding localizations, supported locales and
 * locale synonyms.
 * </p>
 */
public class I18NUtils
{

   /**
    * Retrieves a vector of all the supported locales using a VFSFile.
    */
   public static Vector<Locale> getLocalesVFS(FileObject base)
   {
      // A null base fails at once; every later failure, including an unreadable folder, only
      // yields an empty or partial vector.
      if (base == null) throw new NullPointerException();

      final Vector<Locale> result = new Vector<Locale>(1);
      FileObject childs[];
      String next;
      Locale locale;

      try
      {
         childs = base.getChildren();

         for (int i = 0; i < childs.length; i++)
         {
            // Each child's base name is tried as a locale, so a folder such as "de_DE" counts;
            // names that fail to parse are skipped one by one without ending the scan.
            next = childs[i].getName().getBaseName();

            try
            {
               locale = Locale.parseLocale(next);
               if (locale != null) result.addElement(locale);
            }
            catch (Exception e)
            {
            }
         }
      }
      catch (Exception e)
      {
      }

      return result;
   }

   /**
    * <p>
    * Returns the synonyms of the given locale, built by replacing its
    * language code with the matching ISO 639-1 resp. ISO 639-2 codes.
    * </p>
    *
    * <p>
    * For a 2-character language code (such as <code>fo</code>) the
    * 3-character forms (such as <code>fao</code>) are delivered; for a
    * 3-character code the 2-character form and the other 3-character
    * synonyms are delivered.
    * </p>
    *
    * @see I18NFactory I18NFactory
    *
    * @param locale Locale for which you want synonyms
    * @return Vector of synonyms
    */
   public static Vector<Locale> getLocaleSynonyms(Locale locale)
   {
      if (locale == null) throw new NullPointerException();

      final Vector<Locale> result = new Vector<Locale>(1);

      try
      {
         final I18NFactory factory = I18NFactory.getSharedInstance();
         final LanguageCodes lcodes = (LanguageCodes) factory.request(I18NFactory.ID_LANGUAGES);
         final String langcode = locale.getLanguage();
         String synlocale;

         // Only 2- and 3-character language codes get synonyms; any other length returns an empty
         // vector.
         if (langcode.length() == 2)
         {
            final String codes639_2[] = lcodes.get639_2By639_1(langcode);

            if (codes639_2 != null)
            {
               for (int i = 0; i < codes639_2.length; i++)
               {
                  // The anchored pattern replaces only the leading language part of the locale
                  // string, so "fo_FO" with "fao" becomes "fao_FO" and the region stays unchanged.
                  synlocale = locale.toString().replaceFirst("(^" + langcode + ')', codes639_2[i]);

                  if (locale != null) result.addElement(Locale.parseLocale(synlocale));
               }
            }
         }
         else if (langcode.length() == 3)
         {
            // A 3-character code yields its 2-character form first, then the other 3-character
            // codes of the same language.
            final String code639_1 = lcodes.get639_1By639_2(langcode);

            if (code639_1 != null)
            {
               synlocale = locale.toString().replaceFirst("(^" + langcode + ')', code639_1);

               if (locale != null) result.addElement(Locale.parseLocale(synlocale));
            }

            final String codes639_2[] = lcodes.get639_2Synonyms(langcode);

            if (codes639_2 != null)
            {
               for (int i = 0; i < codes639_2.length; i++)
               {
                  synlocale = locale.toString().replaceFirst("(^" + langcode + ')', codes639_2[i]);

                  if (locale != null) result.addElement(Locale.parseLocale(synlocale));
               }
            }
         }
      }
      catch (Exception e)
      {
      }

      return result;
   }

   /**
    * <p>
    * Retrieves the Localization object resp. file for the given primary
    * localization object and locale.
    * </p>
    */
   public static FileObject getLocalizationVFS(
      String base,
      Locale locale,
      Object loader
   )
   {
      if ((base == null)
         || (locale == null)
         || (loader == null))
      {
         throw new NullPointerException();
      }

      // The dotted base becomes a slash path ending in the locale folder, so "a.b" with locale
      // "de" gives "/a/b/de/".
      String path = '/' + base.replaceAll("([\\.])", "/")
              + '/' + locale.toString() + '/';
      
      /*
       * First, try to check for Java-like spots.
       */
      try
      {
         VFSFileSystemManager vfsmanager = CommonsSettings.getManagerClasspath();
         String dummy = "Localization_" + locale.toString() + ".class";
         String temp = loader.getClass().getResource(path + dummy).toString();
         // Removing the class file name and one more character leaves the URL of the folder that
         // holds the localization class.
         temp = temp.substring(0, temp.length() - dummy.length() - 1);

         // Finding the class resource beside the loader's class wins over any service provider.
         return vfsmanager.resolveFile(temp);

      }
      catch (Exception e)
      {
      }

      /*
       * Secondly, if nothing was found, try to load it using the service loader
       */
      try
      {
         ServiceLoader<Localization> service = ServiceLoader.load(Localization.class, loader.getClass().getClassLoader());
         Iterator<Localization> ps = service.iterator();

         while (ps.hasNext())
         {
            Localization provider = ps.next();
            // A provider matches only when its class name starts with the base and its locale is
            // equal to the requested one; the first match is returned.
            if (provider.getClass().getName().startsWith(base)
               && locale.equals(provider.getLocale())){

               VFSFileSystemManager vfsmanager = CommonsSettings.getManagerClasspath();
               String dummy = "Localization_" + locale.toString() + ".class";
               String temp = provider.getClass().getResource(path + dummy).toString();
               temp = temp.substring(0, temp.length() - dummy.length() - 1);

               return vfsmanager.resolveFile(temp);
            }
         }
         // Null means neither the classpath nor any provider held the locale.
         return null;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Collects the locales available below the given base, both from the
    * classpath and from the registered <code>Localization</code> services.
    *
    * @param base java to resource, what you will recive, without the final '.' (dot) and the suffix binding.
    * @param loader an object whose class loader is used to load the localizations.
    * @param synonyms true, to accept synonyms
    * @return vector with found Locale. This might be empty.
    */
   public static Vector<Locale> getSupportedLocales(String base, Object loader, boolean synonyms)
   {

      if ((base == null) || (loader == null))
      {
         throw new NullPointerException();
      }

      // Duplicates are checked with contains before each add, so a locale found both on the
      // classpath and by a provider appears once.
      final Vector<Locale> result = new Vector<Locale>(0);
      boolean debug = false;
      Vector<Locale> candidates;
      Locale locale;

      /*
       * First, try to check for Java-like spots.
       */
      try
      {
         String path = '/' + base.replaceAll("([\\.])", "/") + '/';
         VFSFileSystemManager vfsmanager = CommonsSettings.getManagerClasspath();
         FileObject vfspath = vfsmanager.resolveFile(loader.getClass().getResource(path).toString());

         candidates = I18NUtils.getLocalesVFS(vfspath);

         for (Locale next : candidates)
         {
            if (!result.contains(next))
            {
               result.addElement(next);
            }
         }
      }
      catch (Exception e)
      {
         // The flag is always false here, so failures of a stage are silently dropped and the next
         // stage still runs.
         if (debug){
            e.printStackTrace();
         }
      }


       /*
        * Secondly, try to use the service loader
        */
      try
      {
         ServiceLoader<Localization> service = ServiceLoader.load(Localization.class, loader.getClass().getClassLoader());
         Iterator<Localization> ps = service.iterator();

         while (ps.hasNext())
         {
            Localization provider = ps.next();
            if (provider.getClass().getName().startsWith(base)){
               locale = provider.getLocale();
               if (!result.contains(locale))
                  result.addElement(locale);
            }

         }
      }
      catch (Exception e)
      {
         if (debug){
            e.printStackTrace();
         }
      }

      if (synonyms)
      {
         try
         {
            Vector<Locale> syns;

            // The size is taken once, so synonyms appended during the loop are not expanded again;
            // this keeps the loop finite.
            for (int i = 0, size = result.size(), s, size2; i < size; i++)
            {
               syns = I18NUtils.getLocaleSynonyms(result.elementAt(i));
               size2 = syns.size();

               for (s = 0; s < size2; s++)
               {
                  locale = syns.elementAt(s);

                  if (!result.contains(locale)) result.addElement(locale);
               }
            }
         }
         catch (Exception e)
         {
            if (debug) e.printStackTrace();
         }
      }

      return result;
   }

   /**
    * <p>
    * You can read the enclosed <code>@Localize</code> block of a
    * <code>Class</code> object for variables that are called as
    * in <code>variable</code>.
    * </p>
    *
    * <p>
    * The public no-argument constructor of the class is looked up with
    * <code>getConstructor()</code>, and its annotations are searched for
    * the <code>@Localize</code> block.
    * </p>
    *
    * @param clazz Class to check for localization value.
    * @param variable Name of the variable which is wanted to return
    * @return expended value or null, if not found.
    */
   public static String getLocalizationValue(
      Class clazz,
      String variable)
   {
      if (clazz == null)
         throw new NullPointerException("Localization target must not be null");

      String result;

      try
      {

         // Only the public no-argument constructor is searched; a class without one makes the
         // lookup fail and return null.
         Constructor constructor = clazz.getConstructor();
         Annotation[] annotations = constructor.getAnnotations();
         Localize localize;

         result = null;

         for (Annotation next : annotations)
         {
            if (next instanceof Localize){
               localize = (Localize) next;
               Localize.Variable[] localizers = localize.value();

               for (Localize.Variable nextvar: localizers){

                  // Only the first variable with a matching name is used; a null variable name
                  // never matches and gives null.
                  if (nextvar.name().equals(variable))
                  {
                     result = nextvar.value();
                     break;
                  }
               }
               // Only the first Localize annotation is read.
               break;
            }
         }
      }
      catch (Exception e)
      {
         result = null;
         e.printStackTrace();
      }
      return result;
   }
}
