package com.lf.vfslib.net;

import com.lf.commons.config.Configuration;
import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.ReflectionUtils;
import com.lf.commons.model.ApplicationModel;
import com.lf.commons.model.ConfigurableUnit;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder;
import com.lf.vfslib.gdrive.GDriveFileSystemConfigBuilder;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.FileProvider;
import org.apache.commons.vfs2.provider.LocalFileProvider;
import org.apache.commons.vfs2.provider.smb.SmbFileProvider;

/**
 * <code>VFSFileSystemManager</code> replaces the standard
 * <code>FileSystemManager</code>
 * <p/>
 * It is a standard <code>StandardFileSystemManager</code> made extended to
 * include any variables and methods needed to function mapped and interactive.
 */
public class VFSFileSystemManager extends StandardFileSystemManager implements ConfigurableUnit
{
	/** List of monitored "VFS" connections */
	protected Vector<VFSConnection> connections;
	/** Weather to allow monitoring for dead connections */
	protected boolean monitored;
	/** Main application window */
	protected JFrame mainWindow;
	/** Number of seconds to ASK FOR CONFIRMATION before automatic disconnect */
	protected int autoWarnSeconds = 5;


	/** Basic constructor */
	public VFSFileSystemManager()
	{
      // Delegates with providers.xml looked up next to StandardFileSystemManager. If that resource
      // is missing, getResource yields null and the URL constructor throws NullPointerException.
      this(StandardFileSystemManager.class.getResource("providers.xml"));
      //-- Add SMB (if present) to configuration
      try {
         // Probing for a JCIFS class first means the SMB provider is only added when that library
         // is on the classpath. Any exception here is ignored.
         Class.forName("jcifs.smb.SmbException");
         super.addProvider("smb", new SmbFileProvider());
      } catch (Exception e) {
        // JCIFS libary was not imported!
      }
	}

	/** Basic constructor with custom configuration location */
	public VFSFileSystemManager(final URL configuri)
	{
		super();

		// A null configuration URL is rejected before any initialisation is attempted.
		if (configuri == null) {
			throw new NullPointerException();
		}

		// The list exists before init() runs, so the connection lookups made while resolving never
		// see a null list.
		connections = new Vector<VFSConnection>(0);

      try {
         // The VFS library's own class loader is used to load the provider classes named in the
         // configuration. An init failure fails the construction.
         Class clazz = Class.forName("org.apache.commons.vfs2.impl.StandardFileSystemManager");
         super.setClassLoader(clazz.getClassLoader());
         super.setConfiguration(configuri);
         super.init();
         //-- Add SMB (if present) to configuration
         try {
            Class.forName("jcifs.smb.SmbException");
            super.addProvider("smb", new SmbFileProvider());
         } catch (Exception e) {
           // JCIFS libary was not imported!
         }
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }

	}

	/** Finalize method */
	@Override
	protected void finalize() throws Throwable
	{
		// Clears the connection list and then closes the manager. Failures while closing are
		// swallowed.
		super.finalize();

		if (connections != null) {
			connections.removeAllElements();
		}

		try {
			super.close();
		} catch (Exception exc) {
			// could not close!
		}
	}

	/** Returns the list of current VFS providers */
	public Map getProviders()
	{
		try {
         // The providers map is a private field of DefaultFileSystemManager, so it is read by
         // reflection. Any failure returns null, and the two lookups below then also return null.
         return (Map)ReflectionUtils.getDeclaredField(this, DefaultFileSystemManager.class, "providers");
	   } catch (Exception exc) {
         return null;
	   }
	}

	/** Returns only one FileProvider instance */
	public FileProvider getProvider(final String scheme)
	{
		try {
			// Returns null both for an unknown scheme and when the providers map cannot be read.
			return (FileProvider)getProviders().get(scheme);
	   } catch (Exception exc) {
         return null;
	   }
	}

	/** Removes and returns a FileProvider instance */
	public FileProvider removeOperationProvider(String scheme)
	{
		try {
			// Removes the scheme's entry straight from the providers map. Returns null when the
			// map is unreadable or the scheme is absent.
			return (FileProvider)getProviders().remove(scheme);
	   } catch (Exception exc) {
         return null;
	   }
	}


	/**
	 * Basic resolver of FileObjects. Can only be called from a non-GUI
	 * Thread if the passed path is NOT a network path!
	 */
	@Override
	public FileObject resolveFile(final String uri) throws FileSystemException
	{
		return resolveFile(uri, (VFSConnection)null);
	}

	/**
	 * Secondary resolver of FileObjects. Can only be called from a non-GUI
	 * Thread if the passed path is NOT a network path!
	 * Uses custom authorization check-up.
	 */
	public FileObject resolveFile(final String uri, final VFSConnection vfsconn) throws FileSystemException
	{
		// Only URIs starting with "file:/" count as local. Resolving anything else on the EDT only
		// prints a stack trace and does not stop the call.
		if (!uri.startsWith("file:/")) {
			//-- No connection must be done from AWT thread!
			if (SwingUtilities.isEventDispatchThread()) {
				(new Throwable("Network files must not be resolved from EDT!")).printStackTrace();
			}
		}

		// An explicit connection's options win. Otherwise the first matching configured connection
		// is used, then scheme defaults, and the result may be null.
		final FileSystemOptions options = (vfsconn != null)? vfsconn.getFileSystemOptions() : getBestFileSystemOptions(uri);
		// Credentials missing from the URI are filled in from the same connection choice as the
		// options.
		final String uriauth = VFSUtils.addMissingCredentials(uri, (vfsconn != null)? vfsconn : getBestConnection(uri));
		return super.resolveFile(uriauth, options);
	}

	/** Extended resolver with custom options */
	@Override
 	public FileObject resolveFile(final String uri, final FileSystemOptions options) throws FileSystemException
	{
 		return resolveFile(uri, options, null);
	}

	/** Extended resolver with custom options and custom authorization check-up */
	public FileObject resolveFile(String uri, final FileSystemOptions options, final VFSConnection vfsconn) throws FileSystemException
	{
		if (!uri.startsWith("file:/")) {
			//-- No connection must be done from AWT thread!
			if (SwingUtilities.isEventDispatchThread()) {
				(new Throwable("Network files must not be resolved from EDT!")).printStackTrace();
			}
		}

		// Caller-supplied options are kept as given; only the credentials are completed.
		uri = VFSUtils.addMissingCredentials(uri, (vfsconn != null)? vfsconn : getBestConnection(uri));
		return super.resolveFile(uri, options);
	}

	/**
	 * 3rd possible FileObject resolver, relative to a local base file.
	 * Works the same as <code>resolveFile(String)</code>.
	 */
	public FileObject resolveFile(final File baseFile, String uri) throws FileSystemException
	{
		return resolveFile(baseFile, uri, null);
	}

	/** Non-standard 3rd resolver with VFS connection auto-completion */
	public FileObject resolveFile(final File baseFile, String uri, final VFSConnection vfsconn) throws FileSystemException
	{
		final FileSystemOptions options = (vfsconn != null)? vfsconn.getFileSystemOptions() : getBestFileSystemOptions(uri);
		uri = VFSUtils.addMissingCredentials(uri, (vfsconn != null)? vfsconn : getBestConnection(uri));

      try {
         // getLocalFileProvider is not public in DefaultFileSystemManager, so it is called by
         // reflection. Every failure, including provider errors, surfaces as FileSystemException.
         Method method_getLocalFileProvider = DefaultFileSystemManager.class.getDeclaredMethod("getLocalFileProvider");
         method_getLocalFileProvider.setAccessible(true);
         final LocalFileProvider provider = (LocalFileProvider)method_getLocalFileProvider.invoke(this);
         return super.resolveFile(provider.findLocalFile(baseFile), uri, options);
      } catch (Exception e) {
         e.printStackTrace();
         throw new FileSystemException(e);
      }
	}

	/** 4th possible resolver with default authorization check-up */
	public FileObject resolveFile(FileObject baseFile, final String uri) throws FileSystemException
	{
		return resolveFile(baseFile, uri, (VFSConnection)null);
	}

	/**
	 * 4th possible FileObject resolver. Works the same as
	 * <code>resolveFile(File, String)</code>.
	 */
	public FileObject resolveFile(final FileObject baseFile, final String uri, final VFSConnection vfsconn) throws FileSystemException
	{
		// This check looks at the base file, not the URI. A null base file gives "null", which
		// counts as non-local.
		if (!String.valueOf(baseFile).startsWith("file:/")) {
			//-- No connection must be done from AWT thread!
			if (SwingUtilities.isEventDispatchThread()) {
				(new Throwable("Network files must not be resolved from EDT!")).printStackTrace();
			}
		}

		// Options and credentials are chosen from the relative URI alone, not from the base file.
		final FileSystemOptions options = (vfsconn != null)? vfsconn.getFileSystemOptions() : getBestFileSystemOptions(uri);
      final String fulluri = VFSUtils.addMissingCredentials(uri, (vfsconn != null)? vfsconn : getBestConnection(uri));
		return super.resolveFile(baseFile, fulluri, options);
	}

	/**
	 * Returns the list of pre-defined "VFS" <code>UnitConnection</code>
	 * objects.
	 */
	public Vector<VFSConnection> getConnections()
	{
		// Returns the live vector, so changes by the caller affect the resolvers directly.
		return connections;
	}

	/** Replaces the list of system's connections. */
	public void setConnections(final Vector<VFSConnection> connections)
	{
		if (connections == null) {
			throw new NullPointerException();
		}
		// The vector is kept by reference, not copied.
		this.connections = connections;
	}

	/** Adds a new <code>VFSConnection</code> object */
	public void addConnection(final VFSConnection vfsconn)
	{
		if (vfsconn == null) {
			throw new NullPointerException();
		}
		connections.addElement(vfsconn);
	}

	/**
	 * Returns the "best" possible VFS Connection or
	 * <code>null</code> if no VFS connection available.
	 */
	public VFSConnection getBestConnection(final String uri)
	{
		// Only the first candidate is used, so the order returned by findVFSConnections decides
		// which connection wins.
		VFSConnection[] candidates = VFSUtils.findVFSConnections(this, uri);
		VFSConnection conn = null;

		if (candidates.length >= 1) {
			// The logged URI uses the username-only display form.
			String mapped = VFSUtils.getDisplayURIUsernameOnly(uri, candidates[0]);
			CommonsSettings.log(Level.FINE, "Using first-best configured connection " + candidates[0].getName("?") + " for uri=" + mapped);
			conn = candidates[0];
		}
		return conn;
	}

	/** Returns the best possible FileSystemOptions object for this URI */
	protected FileSystemOptions getBestFileSystemOptions(final String uri)
	{
		VFSConnection[] candidates = VFSUtils.findVFSConnections(this, uri);
		FileSystemOptions options = null;

		if (candidates.length >= 1) {
			String mapped = VFSUtils.getDisplayURIUsernameOnly(uri, candidates[0]);
			CommonsSettings.log(Level.FINE, "Using first-best configured connection options " + candidates[0].getName("?") + " for uri=" + mapped);
			options = candidates[0].getFileSystemOptions();
		} else {
			try {
				// With no configured match, the scheme's default options are used. An unparsable
				// URI leaves the options null.
				String protocol = new VFSURI(uri).getScheme();
				options = VFSConnection.getDefaultFileSystemOptions(protocol, null);
			} catch (Exception e) {
				//-- URI could not be parsed, no options available
			}
		}
		return options;
	}
	/** Configure connection from configuration offered */
	public void configureUnit(final String id, final Configuration config)
	{
		VFSConnection vfsconn = null;
		String uniqueid = null;
		String protocol = null;
		FileSystemOptions inneroptions = null;
		Configuration innerconfig = null;

		//-- First remove ALL connections
		connections.removeAllElements();

		//-- Try all configuration
		String prefix = id + ":connections";
		// Keys are "<id>:connections.count" and "<prefix>.<n>.", numbered from 1. Example: id
		// "App" with count 2 reads "App:connections.1." and "App:connections.2.".
		int count = config.getInt(prefix + ".count", 0);

		//-- Second try default configuration
		if (count == 0) {
			// The shared "VFS:connections" block is read only when the id-specific count is 0.
			prefix = "VFS:connections";
			count = config.getInt(prefix + ".count", 0);
		}

		for (int i = 0; i < count; i++) {
			// Entries lacking a configuration, VAR_CONNECTION_ID or VAR_PROTOCOL are skipped
			// silently. The list can therefore end up shorter than count.
			innerconfig = (Configuration)config.getObject(prefix + '.' + (i + 1) + '.', Configuration.class, null);

			if (innerconfig != null) {
				uniqueid = (String)innerconfig.getObject(VFSConnection.VAR_CONNECTION_ID, String.class, null);

				if (uniqueid != null) {
					protocol = (String)innerconfig.getObject(VFSConnection.VAR_PROTOCOL, String.class, null);

					if (protocol != null) {
						// Options sit at the sibling key "<prefix>.<n>.options" of the outer
						// configuration.
						inneroptions = (FileSystemOptions)config.getObject(prefix + '.' + (i + 1) + ".options", FileSystemOptions.class, null);

						if (inneroptions == null) {
							//-- At least add default options
							inneroptions = VFSConnection.getDefaultFileSystemOptions(protocol, null);
						}
						vfsconn = VFSConnection.createConnection(this, protocol, uniqueid, innerconfig, inneroptions);
						connections.addElement(vfsconn);
					}
				}
			}
		}
	}

	/** Stores unit to configuration */
	public void storeUnit(final String id, final Configuration config)
	{
		// Writes only under the id-specific prefix, never under "VFS:connections". A later
		// configureUnit with the same id reads these entries back.
		final int size = connections.size();
		final VFSLib vfslib = VFSLib.getSharedInstance();
		String prefix = id + ":connections";

		config.setInt(prefix + ".count", size);

		for (int i = 0; i < size; i++) {
			VFSConnection vfsconn = connections.elementAt(i);
			Configuration innerconfig = vfsconn.getCache();

			//-- 1st check savepwd because saving may be disabled
			boolean savepwd = innerconfig.getBoolean(VFSConnection.PARAM_SAVE_PASSWORD, false);

			//-- 2nd clear complete cache with password included!
			if (!savepwd) {
				// When PARAM_SAVE_PWD is false, a non-empty password is blanked before the cache
				// is written out.
				if ((innerconfig.contains(VFSConnection.PARAM_USER_PASSWORD) && !((String)innerconfig.getObject(VFSConnection.PARAM_USER_PASSWORD, String.class, "")).isEmpty())) {
					innerconfig.setObject(VFSConnection.PARAM_USER_PASSWORD, "");
				}
			}

			config.setObject(prefix + '.' + (i + 1) + '.', innerconfig);

			FileSystemOptions inneroptions = connections.elementAt(i).getFileSystemOptions();

			if (!savepwd) {
				// The empty default protocol matches none of the schemes below, so no token is
				// cleared.
				String scheme = vfsconn.getProtocol("");
				if (scheme.equals(vfslib.getSchemeDropbox())) {
					DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();
					builder.setAccessToken(inneroptions, "");
				}
				 // Only Dropbox and Google Drive access tokens and the S3 secret key are blanked.
				 // Other schemes keep their options as they are.
				 if (scheme.equals(vfslib.getSchemeGoogleDrive())) {
				 	GDriveFileSystemConfigBuilder builder = GDriveFileSystemConfigBuilder.getSharedInstance();
				 	builder.setAccessToken(inneroptions, "");
				 }
				 if (scheme.equals(vfslib.getSchemeAmazonS3())) {
					S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
					builder.setSecretKey(inneroptions, "");
				}
			}

			//-- Store in "built-in" connections data a LINKED+COPY Configuration
			//-- with SHARED FileSystemOptions
			config.setObject(prefix + '.' + (i + 1) + ".options", inneroptions);
		}
	}

	/** Unit registered, VFS library requires no additional code */
	public void unitRegistered(final ApplicationModel model, final String id)
	{
	}

	/** Unit unregistered, VFS library requires no additional code */
	public void unitUnregistered(final ApplicationModel model, final String id)
	{
	}

    /** Specifies weather the connections should be monitored */
    public void setMonitored(final boolean enable)
    {
    	monitored = enable;
    }

    /** Sets the main application window */
    public void setMainWindow(final JFrame window)
    {
    	mainWindow = window;
    }

    /** Sets the time of inactivity in seconds */
    public void setAutoWarnSeconds(int seconds)
    {
    	autoWarnSeconds = seconds;
    }
}
