package com.lf.vfslib.core;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.dialog.ReleaseNotes;
import com.lf.commons.i18n.I18NConfiguration;
import com.lf.commons.i18n.I18NUtils;
import com.lf.commons.i18n.Locale;
import com.lf.commons.lang.DeployProps;
import com.lf.commons.lang.StringUtils;
import com.lf.commons.msg.MessageCodes;
import com.lf.commons.msg.MessageFactory;
import com.lf.vfslib.net.VFSFileSystemManager;
import com.lf.vfslib.resource.ResourceLocator;

import java.beans.Beans;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.vfs2.FileObject;

/**
 * A class to store some settings which are relevant for the functioning of this library. Normally, an instance of
 * this class is available via {@linkplain VFSLibSettings#getSharedInstance() }.
 * 
 */
public class VFSLibSettings 
{
	/**
	 * Holds the first instance ever constructed. Later constructions never replace it.
	 */
	protected static VFSLibSettings sharedInstance;
	/**
	 * Created lazily by getManagerNetwork and shared by all callers.
	 */
	protected static VFSFileSystemManager vfsManagerNetwork;
	
	/**
	 * All messages related to this client start with this abbreviation.
	 */
	public static final String MSG_PREFIX = "VFSLIB";

	/**
	 * Prefix for log messages.
	 */
	public static final String LOG_PREFIX = "[vfslib] ";
	
	/**
	 * Base package of the internationalization resources.
	 */
	private String i18nBase;
	
	/**
	 * Stays null if MessageFactory throws. Methods that format codes then throw
	 * NullPointerException.
	 */
	private MessageCodes mcodes;
	private Logger logger;
	
	/**
	 * Logging is done in English, but messages for users are printed in the users' language.
	 */
	private Locale userLocale;
	
	/**
	 * Locale which is used for logging. This locale must be supported by {@linkplain #mcodes}.
	 */
	private Locale logLocale;
	
	/**
	 * Texts in the user locale. Null until setUserLocale first runs; cleared and refilled on each
	 * locale change.
	 */
	private I18NConfiguration i18nTexts;
	
	/**
	 * English texts, loaded on first use.
	 */
	private I18NConfiguration englishTexts;
	
	/**
	 * Version data read from deploy.properties. check reports whether getVersion() is null.
	 */
	private DeployProps version;
	
	/**
	 * A reference to the release notes of this module in the current user locale
	 */
	private FileObject i18nReleaseNotes;
	
	/**
	 * The order of steps matters. setUserLocale needs i18nBase, mcodes and logger, so it must run
	 * last.
	 */
	public VFSLibSettings()
	{
		super();
		// Registered first so that any getSharedInstance call during the rest of construction
		// returns this object instead of building a second one.
		if(sharedInstance == null)
			sharedInstance = this;
		
		/***********************************************************************
		Disable logging in the Apache Commons Logging package.
		***********************************************************************/
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		
		// Fixed English locale. Log messages never follow the user locale.
		this.logLocale = new Locale("eng","US");
		
		/***********************************************************************
		Load deployment properties (version info)
		***********************************************************************/
		this.version = new DeployProps(ResourceLocator.class.getResourceAsStream("deploy.properties"));
		
		/***********************************************************************
		Configure a default restrictive logger.
		***********************************************************************/
		Logger logger = Logger.getLogger(this.getClass().getName()); 
		// Silent by default. Nothing is visible until setLogger installs another logger.
		logger.setLevel(Level.OFF);
		this.logger = logger;
		
		/***********************************************************************
		Load message codes
		***********************************************************************/
		String path = null;
		try {
			// Package used as the base for all localization lookups, and also passed to
			// createMessageCodes.
			path = "com.lf.vfslib.core.i18n";
			this.i18nBase = path;
		}
		catch(Exception e) {}
		try {
			this.mcodes = MessageFactory.createMessageCodes(MSG_PREFIX, path, this);
		}
		catch(Exception e) {}
		
		/***********************************************************************
		Since I18N is invoked as from within this constructor, specifying the default user locale must occur
		at the end of this constructor. Otherwise, I18N would work on VFSLibSettings which is not yet
		fully constructed and, for example, not aware of the path to the user texts.
		***********************************************************************/
		try {
			// If this fails, userLocale stays null. getUserMessage then passes a null locale.
			setUserLocale(new Locale("eng","US"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built once under the class lock. The listed local and archive schemes have their operation
	 * providers removed from the shared manager.
	 */
	public static synchronized VFSFileSystemManager getManagerNetwork()
	{
		if(vfsManagerNetwork==null) 
		{
			vfsManagerNetwork = new VFSFileSystemManager();
			vfsManagerNetwork = new VFSFileSystemManager();
	    	String[] schemes = { "ram", "res", "tmp", "ear", "jar", "par", "sar", "war", "ejb3", "bz2", "gz", "tar", "tbz2", "tgz", "zip" };
	    	for(String scheme:schemes) vfsManagerNetwork.removeOperationProvider(scheme);
		}
		return vfsManagerNetwork;
	}
	
	/**
	 * Reports configuration health to the logger. The default logger is OFF, so results show only
	 * after setLogger.
	 */
	public void check()
	{
		if(this.i18nBase!=null)
			this.logger.log(Level.CONFIG, LOG_PREFIX + "Internationalization path is present");
		else
			this.logger.log(Level.SEVERE, MSG_PREFIX + "-0005: Internationalization path could not be found");

		String test = this.mcodes.getMessage("0000", this.logLocale, true);
		if(test!=null)
			this.logger.log(Level.CONFIG, LOG_PREFIX + "Message codes successfully loaded");
		else
			this.logger.log(Level.SEVERE, MSG_PREFIX + "-0002: Message codes not available");
		
		if(this.version.getVersion()!=null)
			this.logger.log(Level.CONFIG, LOG_PREFIX + "Build properties successfully loaded");
		else
			this.logger.log(Level.SEVERE, MSG_PREFIX + "-0003: Build properties not available");
	}
	
	public String getI18NBase()
	{
		return this.i18nBase;
	}
	
	public I18NConfiguration getI18NTexts()
	{
		return this.i18nTexts;
	}
	
	/**
	 * Loaded once. A failed load keeps the empty configuration and is never retried, so the
	 * warning is logged only once.
	 */
	public synchronized I18NConfiguration getEnglishTexts()
	{
		if(this.englishTexts==null)
		{
			InputStream istream;
			this.englishTexts = new I18NConfiguration();
			String target = "texts.conf";
			try {
				// Always uses the log locale, independent of the user locale.
				FileObject path = I18NUtils.getLocalizationVFS(this.i18nBase, this.logLocale, this);
				istream = path.getChild(target).getContent().getInputStream();
				this.englishTexts.read(istream);
				istream.close();
			}
			catch(Exception e)
			{ }
			if(this.englishTexts.getCache().isEmpty())
				this.logger.log(Level.WARNING, LOG_PREFIX + 
					this.mcodes.getMessageReplace("0001",this.logLocale,true,"(%file%)",target));
		}
		return this.englishTexts;
	}
	
	/**
	 * Retrieves language dependant text objects from the internationalized resources and sets 
	 * variables in the provided object accordingly.
	 * @param target an object where the variables will be set
	 * @param targetclazz the class the localization variables refer to
	 */
	public static void localize(Object target, Class targetclazz)
	{
		// Builds the shared instance even at design time. Throws NullPointerException if no user
		// texts were ever loaded.
		VFSLibSettings settings = getSharedInstance();
		if(Beans.isDesignTime()) return;
		settings.getI18NTexts().localize(target, targetclazz, 1);
	}
	
	/**
	 * Extracts translatable strings from the given object.
	 * @param target
	 * @return the number of extracted text elements
	 */
	public static int extractLocalization(Object target)
	{
		VFSLibSettings settings = getSharedInstance();
		if(Beans.isDesignTime()) return 0;
		return settings.getI18NTexts().extractLocalization(target, 1);
	}
	
	public MessageCodes getMessageCodes()
	{
		return this.mcodes;
	}
	
	/**
	 * Gets the current logger
	 */
	public Logger getLogger()
	{
		return this.logger;
	}
	
	/**
	 * Sets a new logger and passes it on to {@linkplain CommonsSettings#setLogger(java.util.logging.Logger) }.
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{
		// The new logger is installed and used before it is passed to CommonsSettings.
		if(logger!=null) 
		{
			this.logger = logger;
			this.logger.log(Level.CONFIG, LOG_PREFIX + "Setting new logger with log level "+logger.getLevel());
			
		}
		else throw new NullPointerException("Invalid logger");
		CommonsSettings.getSharedInstance().setLogger(logger);
	}
	
	/**
	 * Returns the locale used for output messages to the user
	 */
	public Locale getUserLocale()
	{
		return this.userLocale;
	}
	
	/**
	 * Sets the locale used for output messages to the user
	 * @throws IllegalArgumentException if the locale is not supported
	 */
	public void setUserLocale(Locale locale) throws IllegalArgumentException
	{
		// Check the locale:
		Vector<Locale> locales = getSupportedLocales(true);
		// The first check includes synonyms, so a locale known only as a synonym is accepted here.
		if(locales.contains(locale)==false)
		{
			throw new IllegalArgumentException("Unsupported locale "+locale);
		}
		else
		{
			// Maps a synonym to the supported locale it belongs to, so texts load from that
			// locale's folder.
			locales = getSupportedLocales(false);
			if(locales.contains(locale)==false)
			{
				for(Locale l: locales)
				{
					Vector<Locale> others = Locale.getLocaleSynonyms(l);
					if(others.contains(locale)) 
					{
						locale = l;
						break;
					}
				}
			}
		}
		
		// Compared after mapping, so a synonym of the current locale also skips reloading.
		if(locale.equals(this.userLocale)) return;
		
		// Loaded into a new cache that replaces the old texts only on success, so on failure the
		// texts of userLocale stay.
		I18NConfiguration texts = new I18NConfiguration();
		
		String target = "texts.conf";
		try {
			FileObject path = I18NUtils.getLocalizationVFS(this.i18nBase, locale, this);
			try(InputStream istream = path.getChild(target).getContent().getInputStream()) {
				texts.read(istream);
			}
		}
		catch(Exception e)
		{ }
		// An empty cache counts as failure, even if the file was read.
		if(texts.getCache().isEmpty())
		{
			this.logger.log(Level.WARNING, LOG_PREFIX + 
				this.mcodes.getMessageReplace("0001",this.logLocale,true,"(%file%)",target));
			throw new IllegalArgumentException("No texts for locale "+locale);
		}
		else this.logger.log(Level.CONFIG, LOG_PREFIX + "Loaded internationalized texts "+target);
		
		// Assigned only after texts loaded successfully.
		this.i18nTexts = texts;
		this.userLocale = locale;
		
		// Commons VFS getChild returns null for an absent file, which the check below logs. If the
		// lookup throws, the previous reference is kept and nothing is logged.
		target = "release_notes.xml";
		try {
			FileObject path = I18NUtils.getLocalizationVFS(this.i18nBase, locale, this);
			this.i18nReleaseNotes = path.getChild(target);
		}
		catch(Exception e)
		{ }
		if(this.i18nReleaseNotes==null)
		{
			this.logger.log(Level.WARNING, LOG_PREFIX + 
				this.mcodes.getMessageReplace("0026",this.logLocale,true,"(%file%)",target));
		}
		
		// Passes the mapped locale on, not the argument as given.
		CommonsSettings.getSharedInstance().setUserLocale(this.userLocale);
	}
	
	/**
	 * With synonyms true, the list also holds synonym locales. setUserLocale relies on both forms.
	 */
	public Vector<Locale> getSupportedLocales(boolean synonyms)
	{
		return I18NUtils.getSupportedLocales(this.i18nBase, this, synonyms);
	}
	
	/**
	 * Returns the locale used for program logging
	 */
	public Locale getLogLocale()
	{
		return this.logLocale;
	}
	
	public DeployProps getDeployProps()
	{
		return this.version;
	}
	
	/**
	 * Lazy creation under the class lock. A direct constructor call can also set the instance
	 * first.
	 */
	public static synchronized VFSLibSettings getSharedInstance()
	{
		if(sharedInstance==null)
		{
			sharedInstance = new VFSLibSettings();
		}
		return sharedInstance;
	}

	/**
	 * Writes a log message to the registered logger
	 */
	public static void log(Level level, String message)
	{
		VFSLibSettings settings = getSharedInstance();
		settings.getLogger().log(level, LOG_PREFIX + message);
	}
	
	/**
	 * Writes a log message to the registered logger
	 */
	public static void logMessage(Level level, String message)
	{
		VFSLibSettings settings = getSharedInstance();
		settings.getLogger().log(level, LOG_PREFIX + message);
	}
	
	/**
	 * Creates a message from the message codes and log it
	 */
	public static void logMessage(String code, Level level)
	{
		VFSLibSettings settings = getSharedInstance();
		// No LOG_PREFIX is added here, unlike log.
		String msg = settings.getMessageCodes().getMessage(code,settings.getLogLocale(),true);
		settings.getLogger().log(level, msg);
	}
	
	/**
	 * Creates a message from the message codes and logs it; the message may be used
	 * with simple regular expression replacement statements.
	 */
	public static void logMessage(String code, Level level, String regex, String replacement)
	{
		VFSLibSettings settings = getSharedInstance();
		String msg = settings.getMessageCodes().getMessageReplace(code,settings.getLogLocale(),true,regex, replacement);
		settings.getLogger().log(level,msg);
	}
	
	/**
	 * Creates a message from the message codes and logs it; the message may be used
	 * with simple regular expression replacement statements.
	 */
	public static void logMessage(String code, Level level, String[] regex, String[] replacement)
	{
		VFSLibSettings settings = getSharedInstance();
		String msg = settings.getMessageCodes().getMessageReplace(code,settings.getLogLocale(),true,regex,replacement);
		settings.getLogger().log(level, msg);
	}
	
	/**
	 * Creates a message from the message codes for the user's locale
	 */
	public static String getUserMessage(String code)
	{
		VFSLibSettings settings = getSharedInstance();
		return settings.getMessageCodes().getMessage(code, settings.getUserLocale(), true);
	}
	
	/**
	 * Creates a message from the message codes in this module's log locale (English)
	 */
	public static String getEnglishMessage(String code)
	{
		VFSLibSettings settings = getSharedInstance();
		return settings.getMessageCodes().getMessage(code, settings.getLogLocale(), true);
	}
	
	/**
	 * Creates a stand-alone message from the message codes for the user's locale
	 */
	public static String getUserMessage(String code, boolean buildstatement)
	{
		VFSLibSettings settings = getSharedInstance();
		return settings.getMessageCodes().getMessage(code, settings.getUserLocale(), buildstatement);
	}
	
	/**
	 * Creates a stand-alone message from the message codes for the user's locale; the message may be used
	 * with simple regular expression replacement statements.
	 */
	public static String getUserMessage(String code, String[] regex, String[] replacement,boolean buildstatement)
	{
		VFSLibSettings settings = getSharedInstance();
		return settings.getMessageCodes().getMessageReplace(code, settings.getUserLocale(), buildstatement, regex, replacement);
	}
	
	/**
	 * Tries to get a translated text for user display from a class based on the variable name.  
	 * @return the requested text if found or the full variable name otherwise
	 */
	public static String getUserText(Class clazz, String variable)
	{
		// The key is class name, colon, variable. Example: Foo and "title" give "Foo:title". The
		// fallback runs only when the lookup throws. A null result returns the key itself.
		String value = null;
		String fullvariable = null;
		try {
			VFSLibSettings settings = getSharedInstance();
			fullvariable = clazz.getName() +':'+ variable;
			value = (String)settings.getI18NTexts().getObject(fullvariable, String.class);
		} catch (Exception e) {
			try {
				value = I18NUtils.getLocalizationValue(clazz, variable);
			} catch (Exception e2) { }
		}
		return value != null ? value : fullvariable;
	}

	/**
	 * Tries to get a translated text for program development from a class based on the variable name.  
	 * @return the requested text if found or the full variable name otherwise
	 */
	public static String getEnglishText(Class clazz, String variable)
	{
		String value = null;
		String fullvariable = null;
		VFSLibSettings settings = getSharedInstance();
		try {
			fullvariable = clazz.getName() +':'+ variable;
			// Reads the English texts, loading them on first use.
			value = (String)settings.getEnglishTexts().getObject(fullvariable, String.class);
		} catch (Exception e) {
			try {
				value = I18NUtils.getLocalizationValue(clazz, variable);
			} catch (Exception e2) { }
		}
		return value != null ? value : fullvariable;
	}
	
	/**
	 * Tries to get a translated text for program development from a class based on the variable name.
	 * @param regex These string elements are used as regular expressions.
	 * @param replacement These string elements are used as replacement statements.
	 * @return the requested text if found or the variable name on failure
	 */
	public static String getEnglishText(Class clazz, String variable, String[] regex, String[] replacement)
	{
		try {
			String value = getEnglishText(clazz, variable);
			// Null occurs only when the key could not be built, for example when clazz is null.
			if(value==null) return variable;
			// regex and replacement pair by index. A shorter replacement array or a null array
			// throws, and the bare variable name is returned.
			for(int i=0; i<regex.length; i++)
			{
				value = StringUtils.safeReplaceAll(value, regex[i], replacement[i]);
			}
			return value;
		} catch(Exception e) {
			return variable;
		}
	}
	
	/**
	 * Tries to get a translated text for user display from a class based on the variable name.
	 * @param regex These string elements are used as regular expressions.
	 * @param replacement These string elements are used as replacement statements.
	 * @return the requested text if found or the variable name on failure
	 */
	public static String getUserText(Class clazz, String variable, String[] regex, String[] replacement)
	{
		try {
			String value = getUserText(clazz, variable);
			if(value==null) return variable;
			for(int i=0; i<regex.length; i++)
			{
				value = StringUtils.safeReplaceAll(value, regex[i], replacement[i]);
			}
			return value;
		} catch(Exception e) {
			return variable;
		}
	}
	
	/**
	 * Null until setUserLocale finds a release-notes file.
	 */
	public FileObject getReleaseNotesURL()
	{
		return this.i18nReleaseNotes;
	}
	
	/**
	 * Any failure, including no release-notes file, yields an empty ReleaseNotes rather than null.
	 */
	public ReleaseNotes getReleaseNotes()
	{
		ReleaseNotes notes = null;
		try {
			notes = new ReleaseNotes();
			InputStream istream = this.i18nReleaseNotes.getContent().getInputStream();
			notes.read(istream);
			istream.close();
		}
		catch(Exception e)
		{ }
		return notes;
	}
	
	public static void main(String[] arg) throws Exception
	{
	}
}
