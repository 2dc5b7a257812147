package com.lf.commons.i18n;

import com.lf.commons.lang.ManagedFactory;
import com.lf.commons.lang.ManagedObject;
import com.lf.commons.lang.strategy.TimeoutStrategy;

import java.util.Date;

/**
 * Factory that manages the standard international classes (data).
 * Provides a shared instance.
 */
public class I18NFactory extends ManagedFactory
{
	// ================================================================
    // Members.
    // ================================================================
	/** Shared instance. */
	protected static I18NFactory sharedInstance = null;

	/** Object key LanguageCodes. */
	public final static String ID_LANGUAGES = LanguageCodes.class.getName();

	/** Object key IANACharsets. */
	public final static String ID_CHARSETS = IANACharsets.class.getName();

	/** Object key CountryCodes. */
	public final static String ID_COUNTRIES = CountryCodes.class.getName();

	// ================================================================
    // Constructor.
    // ================================================================
	/**
	 * Class constructor.
	 */
	public I18NFactory()
	{
		// Registers all three entries without building them; each object is only created on its
		// first request.
		super();

		String clazz = LanguageCodes.class.getName();
		// Each entry uses a TimeoutStrategy with the value 10 and zero for the two trailing
		// counters.
		ManagedObject object = new ManagedObject(null, ID_LANGUAGES, clazz,
				 	 	 	 	 	 	 	 	 new TimeoutStrategy(10), null,
				 	 	 	 	 	 	 	 	 0, 0);
		super.cacheObjectByID.put(ID_LANGUAGES, object);

		clazz = IANACharsets.class.getName();
		object = new ManagedObject(null, ID_CHARSETS, clazz,
				 	 	 	 	   new TimeoutStrategy(10), null,
				 	 	 	 	   0, 0);
		super.cacheObjectByID.put(ID_CHARSETS, object);

		clazz = CountryCodes.class.getName();
		object = new ManagedObject(null, ID_COUNTRIES, clazz,
				 	 	 	 	   new TimeoutStrategy(10), null,
				 	 	 	 	   0, 0);
		super.cacheObjectByID.put(ID_COUNTRIES, object);
	}

	/**
	 * Return shared instance.
	 * 
	 * @return the shared factory for internationalization data.
	 */
	public static synchronized I18NFactory getSharedInstance()
	{
		// Lazy creation is synchronized, so concurrent first calls build one factory.
		if (sharedInstance == null)
			sharedInstance = new I18NFactory();
		return sharedInstance;
	}

	// ================================================================
    // Methods.
    // ================================================================
	/**
	 * Request an object by its ID.
	 * If an object was found by the given ID, the object's associated
	 * usage strategies are updated.
	 * 
	 * @param id  the object ID, must be a valid I18N data keys
	 *            <i>ID_LANGUAGES, ID_COUNTRIES, ID_CHARSETS</i>.
	 * @return the associated object or <i>null</i> if none.
	 */
	@Override
	public Object request(Object id)
	{
		ManagedObject managed = super.cacheObjectByID.get(id);
		if (managed == null)
		{
			return null;
		}
		else
		{
			if (managed.object != null)
			{				
				managed.lastRequest = new Date();
				managed.requestCount++;
				return managed.object;
			}
			else
			{
				// Ids outside the three known keys leave the object null, so null is returned and
				// nothing is recorded.
				if (id.equals(ID_LANGUAGES))
					managed.object = new LanguageCodes();
				else if (id.equals(ID_CHARSETS))
					managed.object = new IANACharsets();
				else if (id.equals(ID_COUNTRIES))
					managed.object = new CountryCodes();

				if (managed.object != null)
				{
					managed.lastRequest = new Date();
					// A fresh object starts its request count at one, and it restarts after each
					// release.
					managed.requestCount = 1;
					return managed.object;
				}
				else
				{
					return null;
				}
			}
		}
	}

	/**
	 * Checks if a possibly requested object can be released.
	 * Will always return <i>true</i>.
	 * 
	 * @param id  the internally registered object ID.
	 * @return <i>true</i> if the object can be released, <i>false</i>
	 *         if not.
	 */
	@Override
	public boolean canRelease(Object id)
	{
		// Any cached object may be dropped; request rebuilds it the next time it is needed.
		return true;
	}

	/**
	 * Does nothing.
	 * 
	 * @param id  the internally registered object ID.
	 */
	@Override
	public void cleanup(Object id)
	{
	}
}
