package com.lf.commons.i18n;

import com.lf.commons.config.Configuration;
import com.lf.commons.core.CommonsSettings;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Country codes as hand-made replacement for the Locale mechanism.
 */
public class CountryCodes
{
	// ================================================================
    // Members.
    // ================================================================
	/** Cache for ISO 3166-1 codes where the key is object ISO 3166-1. */
	protected Hashtable<String, String> cacheNameBy3166_1 = null;

	/** Cache for ISO 3166-1 codes where the key is object name. */
	protected Hashtable<String, String> cache3166_1ByName = null;

	/** Cache for translated names per locale. */
	protected Hashtable<Locale, Hashtable<String, String>> cacheTranslations = null;

	/** Currently active locale. */
	protected Locale locale = null;

	// ================================================================
    // Constructor.
    // ================================================================
	/**
	 * Default constructor.
	 */
	public CountryCodes()
	{
		// The caches are filled eagerly, so construction fails with a RuntimeException when the
		// country file cannot be read.
		installInitialCaches();
	}

	/**
	 * Read files and install them into members.
	 */
	protected void installInitialCaches()
	{
		CommonsSettings settings = CommonsSettings.getSharedInstance();
		// The logging locale picks the resource folder, "i18n/<locale>/countries.conf".
		this.locale = settings.getLogLocale();

		// Make sure there is a cache...
		this.cacheNameBy3166_1 = new Hashtable<String, String>(0);

		// Import country data...
		Configuration config;
		int index;
		String iso3166_1, name;
		boolean finished;
		try (InputStream istream = CommonsSettings.class.getResourceAsStream("i18n/" +
		            	this.locale + "/countries.conf"))
		{
			config = new Configuration();
			config.read(istream);
			index = 1;
			finished = false;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			throw new RuntimeException("Resource file could not be imported!");
		}

		// Entries are read as COUNTRY_1, COUNTRY_2 and so on, up to the first index whose name or
		// code lookup throws; a gap in numbering ends the import there.
		while (finished == false)
		{
			try
			{
				name = (String)config.getObject("COUNTRY_" + index + "_NAME",
					                            String.class.getName());
				iso3166_1 = (String)config.getObject("COUNTRY_" + index + "_ISO3166-1",
                                                     String.class.getName());
			}
			catch (Exception e)
			{
				finished = true;
				continue;
			}

			try
			{
				// Put the data...
				this.cacheNameBy3166_1.put(iso3166_1, name);
				index++;
			}
			catch (Exception e)
			{
				throw new RuntimeException("Country data could not be stored into cache!");
			}
		}
	}

	/**
	 * Class destructor.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		if (this.cacheNameBy3166_1 != null)
			this.cacheNameBy3166_1.clear();
		if (this.cache3166_1ByName != null)
			this.cache3166_1ByName.clear();

		if (this.cacheTranslations != null)
		{
			Hashtable<String, String> hash;
			// Each inner per-locale table is cleared before the outer table.
			Enumeration<Locale> enumeration = this.cacheTranslations.keys();
			while (enumeration.hasMoreElements())
			{
				hash = this.cacheTranslations.get(enumeration.nextElement());
				hash.clear();
			}
			this.cacheTranslations.clear();
		}
	}
}
