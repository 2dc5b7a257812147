package com.lf.commons.msg;

import com.lf.commons.i18n.I18NUtils;
import com.lf.commons.i18n.Locale;

import java.beans.Beans;
import java.io.File;
import java.util.Hashtable;

import org.apache.commons.vfs2.FileObject;

/**
 * This class represents a localized message request class.
 * <br>To create a new instance use the {@link MessageFactory}
 * to create this message code object. This way makes sure that
 * each global message code object is only created once during
 * the full runtime lifetime.
 * <br>Each created object is fully thread save to request some
 * localized messages from the different defined message result
 * sets.
 * 
 */
public class MessageCodes {

	/** The 'per' messages cache */
	protected Hashtable<Locale, MessageCache> cacheMessagesByLocale;

	/** The message code identifier prefix */
	protected String id;

	/** The message root base file system path */
	protected String base;

	/** The class or file system manager object */
	protected Object loader;

	/** The message root base directory in debug mode */
	protected File directory;

	/**
	 * Design time only constructor
	 */
	public MessageCodes() throws InstantiationException {
		super();
		// Initialize objects
		this.cacheMessagesByLocale = null;
		this.id = null;
		this.base = null;
		this.loader = null;
		this.directory = null;
		// Check unwanted instantiation
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	/**
	 * Create a new instance
	 */
	public MessageCodes(String id, String base, Object loader) {
		super();
		if (id == null || base == null || loader == null) {
			throw new NullPointerException();
		}
		// Initialize objects
		this.cacheMessagesByLocale = new Hashtable<Locale, MessageCache>(0);
		this.directory = null;
		this.id = id;
		this.base = base;
		this.loader = loader;
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Check the message cache
		if (this.cacheMessagesByLocale != null) {
			this.cacheMessagesByLocale.clear();
		}
	}

	/**
	 * Will get a message for the given locale by its
	 * code number. The method returns <code>null</code> if
	 * no message is defined for the given code.
	 * 
	 * @param code the to request message code
	 * @param locale the locale for which to get the message
	 * @param prefix indicated if message code prefix or not
	 * @return the requested message or <code>null</code>
	 */
	public synchronized String getMessage(String code, Locale locale, boolean prefix) {
		// Grab the message cache of the locale
		MessageCache mcache = this.cacheMessagesByLocale.get(locale);
		// A locale with no cache throws here, which sends the call to the block that creates the
		// cache.
		try {
			return mcache.getMessage(code, prefix);
		} catch (Exception exc) {
			// A null code only fails inside the catch, so it is reported as an illegal argument
			// rather than returned as null.
			if (code == null) {
				throw new IllegalArgumentException();
			}
			// Check if new created
			if (mcache == null) {
				// A locale with no localization folder is not cached, so every later request looks
				// it up again.
				FileObject path = I18NUtils.getLocalizationVFS(this.base, locale, this.loader);
				// We have possible find the file object
				if (path != null) {
					mcache = new MessageCache(locale, this.id, path);
					// Memory the new created cache
					this.cacheMessagesByLocale.put(locale, mcache);
					return mcache.getMessage(code, prefix);
				}
			}
			return null;
		}
	}

	/**
	 * Will get a message for the given locale by its
	 * code number. The method returns <code>null</code> if
	 * no message is defined for the given code.
	 * <br>This method variant automatically replaces the
	 * given regular expression with the given replacement
	 * string in the localized message before returning it.
	 * 
	 * @param code the to request message code
	 * @param locale the locale for which to get the message
	 * @param prefix indicated if message code prefix or not
	 * @param regex the regular expression string
	 * @param replacement the to replace the regular expression
	 * @return the requested message or <code>null</code>
	 */
	public synchronized String getMessageReplace(String code, Locale locale, boolean prefix, String regex, String replacement) {
		// Create the requested message variable
		String result = null;
		// Grab the message cache of the locale
		MessageCache mcache = this.cacheMessagesByLocale.get(locale);
		try {
			// Same lazy cache creation as getMessage; the replacement then runs only on a found
			// message.
			result = mcache.getMessage(code, prefix);
		} catch (Exception exc) {
			if (code == null) {
				throw new IllegalArgumentException();
			}
			// Check if new created
			if (mcache == null) {
				FileObject path = I18NUtils.getLocalizationVFS(this.base, locale, this.loader);
				// We have possible find the file object
				if (path != null) {
					mcache = new MessageCache(locale, this.id, path);
					// Memory the new created cache
					this.cacheMessagesByLocale.put(locale, mcache);
					result = mcache.getMessage(code, prefix);
				}
			}
		}
		// Do we have successfully found the message ?
		if (result != null) {
			// Perform the regex replacement
			return result.replaceAll(regex, replacement);
		}
		// We have no result at all
		return null;
	}

	/**
	 * Will get a message for the given locale by its
	 * code number. The method returns <code>null</code> if
	 * no message is defined for the given code.
	 * <br>This method variant automatically replaces the
	 * given regular expressions with the given replacement
	 * strings in the localized message before returning it.
	 * 
	 * @param code the to request message code
	 * @param locale the locale for which to get the message
	 * @param prefix indicated if message code prefix or not
	 * @param regex the array of regular expression strings
	 * @param replacement the array of strings to safe regular expressions
	 * @return the requested message or <code>null</code>
	 */
	public synchronized String getMessageReplace(String code, Locale locale, boolean prefix, String[] regex, String[] replacement) {
		// Create the requested message variable
		String result = null;
		// Grab the message cache of the locale
		MessageCache mcache = this.cacheMessagesByLocale.get(locale);
		// Same lazy cache creation as getMessage; the replacement then runs only on a found
		// message.
		try {
			result = mcache.getMessage(code, prefix);
		} catch (Exception exc) {
			if (code == null) {
				throw new IllegalArgumentException();
			}
			// Check if new created
			if (mcache == null) {
				FileObject path = I18NUtils.getLocalizationVFS(this.base, locale, this.loader);
				// We have possible find the file object
				if (path != null) {
					mcache = new MessageCache(locale, this.id, path);
					// Memory the new created cache
					this.cacheMessagesByLocale.put(locale, mcache);
					result = mcache.getMessage(code, prefix);
				}
			}
		}
		// Do we have successfully found the message ?
		if (result != null) {
			// Perform the regex replacement
			for (int i = 0; i < regex.length; i++) {
				result = result.replaceAll(regex[i], replacement[i]);
			}
			return result;
		}
		// We have no result at all
		return null;
	}

}
