package com.lf.commons.core;

import com.lf.commons.i18n.I18NConfiguration;
import com.lf.commons.i18n.I18NUtils;
import com.lf.commons.i18n.Locale;
import com.lf.commons.lang.DeployProps;
import com.lf.commons.msg.MessageCodes;
import com.lf.commons.msg.MessageFactory;
import com.lf.commons.resource.ResourceLocator;
import com.lf.vfslib.net.VFSFileSystemManager;

import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

import org.apache.commons.vfs2.FileObject;

/**
 * Module settings: logger, message codes, user locale and localized texts, reached through one
 * shared instance.
 */
public class CommonsSettings {
	
	protected static CommonsSettings sharedInstance;
	
	private String i18nBase;
	private MessageCodes mcodes;
	private Logger logger;
	private Locale userLocale;
	private Locale logLocale;
	private I18NConfiguration i18nTexts;
	private DeployProps version;
	private HelpDelegate helpDelegate;
	protected JMenuItem[] acceleratorItems = null;
	
	protected static VFSFileSystemManager vfsManagerClasspath;
	
	// Optional resources
	private FileObject i18nReleaseNotes;
	
	public CommonsSettings() {
		// The first instance built becomes the shared one, so a subclass constructed before
		// getSharedInstance takes its place.
		if( sharedInstance == null ) {
			sharedInstance = this;
		}
		
		// Disable Apache Commons logging
		System.setProperty( "org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog" );
		
		// Generic log messages for this project (English only)
		logLocale = new Locale( "eng", "US" );
		
		// Retrieve version info from the deployment
		version = new DeployProps( ResourceLocator.class.getResourceAsStream( "deploy.properties" ) );
		
		// Default logger with logging disabled
		Logger nologger = Logger.getLogger( getClass().getName() );
		// Logging stays off until setLogger supplies a logger.
		nologger.setLevel( Level.OFF );
		logger = nologger;
		
		// Read message codes from a localization container
		try {
			i18nBase = "com.lf.commons.core.i18n";
		} catch( Exception e ) {
		}
		try {
			// A failure here leaves mcodes null, and later warnings that read mcodes would then
			// throw NullPointerException.
			mcodes = MessageFactory.createMessageCodes( "COMMONS", i18nBase, this );
		} catch( Exception e ) {
		}
		
		// Retrieve internationalized texts from a localization container
		try {
			// Setting the default locale loads the texts; userLocale is still null here, so the
			// equality check in setUserLocale never skips this first load.
			setUserLocale( new Locale( "eng", "US" ) );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves the shared Virtual File System manager which is bound to resources in the classpath.
	 * 
	 * @return The Virtual File System manager associated to the classpath.
	 */
	public synchronized static VFSFileSystemManager getManagerClasspath() {
		if( vfsManagerClasspath == null ) {
			vfsManagerClasspath = new VFSFileSystemManager();
		}
		return vfsManagerClasspath;
	}
	
	/**
	 * Retrieves the internationalized texts for this module.
	 * 
	 * @return The internationalized texts.
	 */
	public I18NConfiguration getI18NTexts() {
		return i18nTexts;
	}
	
	/**
	 * Retrieves the message codes defined for this module.
	 * 
	 * @return The message codes.
	 */
	public MessageCodes getMessageCodes() {
		return mcodes;
	}
	
	/**
	 * Retrieves the logger associated with this settings class.
	 * 
	 * @return The logger.
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Defines a new logger associated to this module.
	 * 
	 * @param logger New logger.
	 * @throws NullPointerException if the logger is null.
	 */
	public void setLogger( Logger logger ) {
		if( logger != null ) {
			this.logger = logger;
			this.logger.log( Level.CONFIG,
					"[commons] Setting new logger with log level " + logger.getLevel() );
		} else {
			throw new NullPointerException( "Invalid logger" );
		}
	}
	
	/**
	 * Retrieves the locale for user messages.
	 * 
	 * @return The user locale.
	 */
	public Locale getUserLocale() {
		return userLocale;
	}
	
	/**
	 * Defines a new user locale in the module.
	 * 
	 * @param locale New user locale.
	 * @throws IllegalArgumentException If the locale does not correspond to a known
	 *           language.
	 */
	public void setUserLocale( Locale locale ) throws IllegalArgumentException {
		// The locale must be among the supported locales including synonyms; it is then swapped
		// for the matching base locale whose synonyms contain it, so texts load from a folder that
		// exists.
		Vector<Locale> locales = getSupportedLocales( true );
		if( !locales.contains( locale ) ) {
			throw new IllegalArgumentException( "Unsupported locale " + locale );
		}
		locales = getSupportedLocales( false );
		if( !locales.contains( locale ) ) {
			for( Locale alt : locales ) {
				Vector<Locale> possible = Locale.getLocaleSynonyms( alt );
				if( possible.contains( locale ) ) {
					// An alternative locale found
					locale = alt;
					break;
				}
			}
		}
		// Reselecting the current locale keeps the loaded texts and skips the reload.
		if( locale.equals( userLocale ) ) {
			return; // Nothing to do
		}
		// The texts load into a new cache that replaces the old one only on success, so if the
		// load fails the texts of userLocale stay.
		I18NConfiguration texts = new I18NConfiguration();
		String target = "texts.conf";
		try {
			FileObject path = I18NUtils.getLocalizationVFS( i18nBase, locale, this );
			try( InputStream stream = path.getChild( target ).getContent().getInputStream() ) {
				texts.read( stream );
			}
		} catch( Exception e ) {
			// Nothing to be done here
		}
		// An empty cache after loading counts as no texts, whether the file was missing or had
		// nothing in it.
		if( texts.getCache().isEmpty() ) {
			logger.log( Level.WARNING, "[commons] "
					+ mcodes.getMessageReplace( "0001", logLocale, true, "(%file%)", target ) );
			throw new IllegalArgumentException( "No texts for locale " + locale );
		} else {
			logger.log( Level.CONFIG, "[commons] Loaded internationalized texts " + target );
		}
		// userLocale changes only after texts were found for the new locale.
		i18nTexts = texts;
		userLocale = locale;
		target = "release_notes.xml";
		try {
			FileObject path = I18NUtils.getLocalizationVFS( i18nBase, locale, this );
			i18nReleaseNotes = path.getChild( target );
		} catch( Exception e ) {
			// Nothing to be done here
		}
		// Release notes are optional: a missing file only logs a warning. If lookup fails, the
		// notes from the previous locale remain.
		if( i18nReleaseNotes == null ) {
			logger.log( Level.WARNING, "[commons] "
					+ mcodes.getMessageReplace( "0028", logLocale, true, "(%file%)", target ) );
		}
	}
	
	/**
	 * Retrieves the locales supported for localized texts.
	 * 
	 * @param includeSynonyms Indicates whether synonym locales should be included in the
	 *          list.
	 * @return The supported locales.
	 */
	public Vector<Locale> getSupportedLocales( boolean includeSynonyms ) {
		return I18NUtils.getSupportedLocales( i18nBase, this, includeSynonyms );
	}
	
	/**
	 * Retrieves the locale for log messages.
	 * 
	 * @return The log locale.
	 */
	public Locale getLogLocale() {
		return logLocale;
	}
	
	/**
	 * Retrieves the shared instance for all commons.
	 * 
	 * @return The shared instance.
	 */
	public synchronized static CommonsSettings getSharedInstance() {
		if( sharedInstance == null ) {
			sharedInstance = new CommonsSettings();
		}
		return sharedInstance;
	}
	
	/**
	 * Generates a log message.
	 * 
	 * @param level Logging level for the message.
	 * @param message Message text.
	 */
	public static void log( Level level, String message ) {
		CommonsSettings settings = getSharedInstance();
		settings.getLogger().log( level, "[commons] " + message );
	}
	
	/**
	 * Generates a log message.
	 * 
	 * @param level Logging level for the message.
	 * @param message Message text.
	 */
	public static void logMessage( Level level, String message ) {
		CommonsSettings settings = getSharedInstance();
		settings.getLogger().log( level, "[commons] " + message );
	}
	
	/**
	 * Generates a log message from a message code including text substitution.
	 * 
	 * @param code Message code to be logged.
	 * @param level Logging level for the message.
	 * @param regex Pattern to be searched for the text that will be replaced
	 * @param replacement Text to be used.
	 */
	public static void logMessage( String code, Level level, String regex, String replacement ) {
		// Retrieve commons base settings
		CommonsSettings settings = getSharedInstance();
		// Retrieve the appropiate message and apply the replacement if any
		String message = settings.getMessageCodes().getMessageReplace( code, settings.getLogLocale(), true, regex,
				replacement );
		// And log the message
		settings.getLogger().log( level, message );
	}
	
	public static void logMessage( String code, Level level, String[] regex, String[] replacement ) {
		// Retrieve commons base settings
		CommonsSettings settings = getSharedInstance();
		// Retrieve the appropiate message and apply the replacement if any
		String message = settings.getMessageCodes().getMessageReplace( code, settings.getLogLocale(), true, regex,
				replacement );
		// And log the message
		settings.getLogger().log( level, message );
	}
	
	/**
	 * Retrieves a message in the user locale from a message code.
	 * 
	 * @param code Message code to retrieve.
	 * @return The localized message.
	 */
	public static String getUserMessage( String code ) {
		CommonsSettings settings = getSharedInstance();
		return settings.getMessageCodes().getMessage( code, settings.getUserLocale(), true );
	}
	
	/**
	 * Retrieves a localized text bound to a class and a variable.
	 * 
	 * @param clazz Java class to consider.
	 * @param variable Root variable to retrieve.
	 * @return The requested variable.
	 */
	public static String getUserText( Class clazz, String variable ) {
		// Calls from classes outside com.lf.commons are printed along with a stack trace, but the
		// lookup still runs.
		if( !clazz.getName().startsWith( "com.lf.commons" ) ) {
			// Trace requests coming from classes outside this library
			System.out.println( "clazz=" + clazz.getName() );
			Thread.dumpStack();
		}
		String value = null;
		String fullvariable = null;
		try {
			CommonsSettings settings = getSharedInstance();
			// Keys take the form "<class name>:<variable>", for example "com.lf.commons.X:title".
			fullvariable = clazz.getName() + ':' + variable;
			value = (String) settings.getI18NTexts().getObject( fullvariable, String.class );
		} catch( Exception e ) {
			// Any failure in the shared texts, including a missing entry, falls back to the text
			// bound to the class itself.
			try {
				// Fall back to the localization bound to the class
				value = I18NUtils.getLocalizationValue( clazz, variable );
			} catch( Exception e2 ) {
				// Nothing to be done here
			}
		}
		// When nothing is found the key itself is returned so the caller still gets something to
		// show; it is null only if getSharedInstance threw.
		return value != null ? value : fullvariable;
	}
	
	/**
	 * Retrieves a helper delegate to request help files associated to this module.
	 * 
	 * @return The current help delegate (if any).
	 */
	public HelpDelegate getHelpDelegate() {
		return helpDelegate;
	}
	
	/**
	 * Displays a help file associated to an internal hyperlink.
	 * 
	 * @param link The target link to open.
	 */
	public static void showHelpDelegated( String link ) {
		CommonsSettings settings = getSharedInstance();
		HelpDelegate delegate = settings.getHelpDelegate();
		// Without a delegate the request is ignored.
		if( delegate != null ) {
			delegate.showHelpDelegated( link );
		}
	}
}
