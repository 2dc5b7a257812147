package com.lf.vfslib.net;

import com.lf.commons.config.ConfigUtils;
import com.lf.commons.config.Configuration;
import com.lf.commons.i18n.Localize;
import com.lf.commons.lang.JavaUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder;
import com.lf.vfslib.gdrive.GDriveFileSystemConfigBuilder;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.beans.Beans;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * File system connection.
 * 
 */
public class VFSConnection {
	/** Unique connection id */
	public static final String VAR_CONNECTION_ID = "VAR_CONNECTION_ID";
	/** Connection name */
	public static final String VAR_CONNECTION_NAME = "VAR_CONNECTION_NAME";
	/** Protocol */
	public static final String VAR_PROTOCOL = "VAR_PROTOCOL";
	/** Read-only */
	public static final String VAR_READONLY = "VAR_READONLY";

	/** Timeout */
	public static final String VAR_EXPERT_MAX_WAIT = "VAR_EXPERT_MAX_WAIT";
	/** Timeout in seconds */
	public static final String VAR_EXPERT_MAX_WAIT_SECONDS = "VAR_EXPERT_MAX_WAIT_SECONDS";
	/** Keep connection alive */
	public static final String VAR_EXPERT_KEEP_ALIVE = "VAR_EXPERT_KEEP_ALIVE";
	/** Keep connection alive seconds */
	public static final String VAR_EXPERT_KEEP_ALIVE_SECONDS = "VAR_EXPERT_KEEP_ALIVE_SECONDS";
	/** Keep alive sends ping */
	public static final String VAR_EXPERT_KEEP_ALIVE_PING = "VAR_EXPERT_KEEP_ALIVE_PING";
	/** Keep alive resolves file */
	public static final String VAR_EXPERT_KEEP_ALIVE_RESOLVE = "VAR_EXPERT_KEEP_ALIVE_RESOLVE";
	/** Display file before download */
	public static final String VAR_EXPERT_DISPLAY_BEFORE = "VAR_EXPERT_DISPLAY_BEFORE";
	/** Encoding */
	public static final String VAR_EXPERT_ENCODING = "VAR_EXPERT_ENCODING";

	/** Server host */
	public static final String PARAM_HOST = "PARAM_HOST";
	/** Server port */
	public static final String PARAM_PORT = "PARAM_PORT";
	/** Server path */
	public static final String PARAM_PATH = "PARAM_PATH";
	/** User name */
	public static final String PARAM_USER = "PARAM_USER";
	/** Password */
	public static final String PARAM_USER_PASSWORD = "PARAM_USER_PWD";
	/** Save password */
	public static final String PARAM_SAVE_PASSWORD = "PARAM_SAVE_PWD";

	/** Configuration */
	protected Configuration config = null;
	/** VFS file system manager */
	protected VFSFileSystemManager vfsManager = null;
	/** VFS file system options */
	protected FileSystemOptions options = null;

	/**
	 * Construct file system connection.
	 */
	@Localize({ @Localize.Variable(name = "USER_NOT_UNIQUE", value = "User must be unique for all %scheme% connections"), @Localize.Variable(name = "INVALID_EMPTY_TOKEN", value = "Access token or secret key must not be empty (required)"), @Localize.Variable(name = "INVALID_S3_PARAMS", value = "Keys and bucket must not be empty (required)"), @Localize.Variable(name = "INVALID_CONNECTION", value = "Connection is invalid"), @Localize.Variable(name = "NAME_NOT_UNIQUE", value = "Connection name must be unique") })
	public VFSConnection() throws InstantiationException {
		// Outside design time this constructor always throws, so a usable connection always comes
		// from one of the other constructors. Even at design time it leaves config, options and
		// vfsManager null.
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	/**
	 * Constructor.
	 *
	 * @param vfsmanager VFS file system manager
	 * @param id         Unique connection ID
	 */
	public VFSConnection(VFSFileSystemManager vfsmanager, String id) {
		if (vfsmanager == null) {
			throw new NullPointerException();
		}
		if (id == null) {
			throw new NullPointerException();
		}
		vfsManager = vfsmanager;
		config = new Configuration();
		options = new FileSystemOptions();
		config.setObject(VAR_CONNECTION_ID, id);
		config.setObject(VAR_CONNECTION_NAME, "");
		config.setObject(VAR_PROTOCOL, "");
		config.setBoolean(VAR_READONLY, false);
		config.setBoolean(VAR_EXPERT_MAX_WAIT, false);
		// Default timeout is 30 seconds. It only matters when VAR_EXPERT_MAX_WAIT is true.
		config.setInt(VAR_EXPERT_MAX_WAIT_SECONDS, 30);
		config.setBoolean(VAR_EXPERT_KEEP_ALIVE, false);
		// Default keep-alive period is 60 seconds. It only matters when VAR_EXPERT_KEEP_ALIVE is
		// true.
		config.setInt(VAR_EXPERT_KEEP_ALIVE_SECONDS, 60);
		config.setBoolean(VAR_EXPERT_KEEP_ALIVE_PING, true);
		config.setBoolean(VAR_EXPERT_KEEP_ALIVE_RESOLVE, false);
		config.setBoolean(VAR_EXPERT_DISPLAY_BEFORE, false);
		config.setObject(VAR_EXPERT_ENCODING, "");
		config.setObject(PARAM_HOST, "");
		// -1 marks "no port stored". The URI builders pass the same -1 when the entry is missing.
		config.setInt(PARAM_PORT, -1);
		config.setObject(PARAM_PATH, "");
		config.setObject(PARAM_USER, "");
		config.setObject(PARAM_USER_PASSWORD, "");
		config.setBoolean(PARAM_SAVE_PASSWORD, false);
	}

	/**
	 * Constructs file system connection.
	 *
	 * @param vfsmanager VFS file system manager
	 * @param id         Unique connection ID
	 * @param config     Configuration
	 * @param options    File system options
	 */
	public VFSConnection(VFSFileSystemManager vfsmanager, String id, Configuration config,
			FileSystemOptions options) {
		if (vfsmanager == null) {
			throw new NullPointerException();
		}
		if (id == null) {
			throw new NullPointerException();
		}
		if (config == null) {
			throw new NullPointerException();
		}
		if (options == null) {
			throw new NullPointerException();
		}
		vfsManager = vfsmanager;
		// The passed Configuration is kept by reference, not copied, and its connection ID entry
		// is overwritten with id. The caller's object is changed and shared with this connection.
		this.config = config;
		this.config.setObject(VAR_CONNECTION_ID, id);
		this.options = options;
	}

	/**
	 * @return VFS file system manager.
	 */
	public VFSFileSystemManager getFileSystemManager() {
		return vfsManager;
	}

	/**
	 * @return File system options.
	 */
	public FileSystemOptions getFileSystemOptions() {
		return options;
	}

	/**
	 * @param options File system options
	 */
	public void setFileSystemOptions(FileSystemOptions options) {
		this.options = options;
	}

	/**
	 * @return True if non default options were set.
	 */
	public boolean hasFileSystemOptions() {
		return VFSUtils.hasFileSystemOptions(options);
	}

	/**
	 * Is file system scheme/protocol for this connection available (registered).
	 *
	 * @return Is available?
	 */
	public boolean isAvailable() {
		// Any failure, including a missing protocol, yields false. A protocol removed with
		// setProtocol(null) is read as null here.
		boolean ret = false;
		try {
			String[] schemes = vfsManager.getSchemes();
			String protocol = getProtocol(null);
			ret = JavaUtils.elementOf(protocol, schemes);
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * @param fallback
	 * @return Unique connection id.
	 */
	public String getID(String fallback) {
		return (String) config.getObject(VAR_CONNECTION_ID, String.class, fallback);
	}

	/**
	 * @param fallback
	 * @return Get connection name.
	 */
	public String getName(String fallback) {
		return (String) config.getObject(VAR_CONNECTION_NAME, String.class, fallback);
	}

	/**
	 * @param value Connection name.
	 */
	public void setName(String value) {
		// Null removes the entry, so the getter then returns its fallback instead of "".
		if (value != null) {
			config.setObject(VAR_CONNECTION_NAME, value);
		} else {
			config.remove(VAR_CONNECTION_NAME);
		}
	}

	/**
	 * @param fallback
	 * @return Protocol.
	 */
	public String getProtocol(String fallback) {
		return (String) config.getObject(VAR_PROTOCOL, String.class, fallback);
	}

	/**
	 * @param value Protocol
	 */
	public void setProtocol(String value) {
		// Null removes the protocol, so the getter then returns its fallback and isAvailable
		// reports false.
		if (value != null) {
			config.setObject(VAR_PROTOCOL, value);
		} else {
			config.remove(VAR_PROTOCOL);
		}
	}

	/**
	 * @param fallback
	 * @return Read-only property.
	 */
	public boolean isReadOnly(boolean fallback) {
		return config.getBoolean(VAR_READONLY, fallback);
	}

	/**
	 * @param value Read-only property.
	 */
	public void setReadOnly(boolean value) {
		config.setBoolean(VAR_READONLY, value);
	}

	/**
	 * @param fallback
	 * @return Maximum wait?
	 */
	public boolean getMaxWait(boolean fallback) {
		return config.getBoolean(VAR_EXPERT_MAX_WAIT, fallback);
	}

	/**
	 * @param fallback
	 * @return Maximum wait (timeout) in seconds.
	 */
	public int getMaxWaitSeconds(int fallback) {
		return config.getInt(VAR_EXPERT_MAX_WAIT_SECONDS, fallback);
	}

	/**
	 * @param fallback
	 * @return Keep alive?
	 */
	public boolean getKeepAlive(boolean fallback) {
		return config.getBoolean(VAR_EXPERT_KEEP_ALIVE, fallback);
	}

	/**
	 * @param fallback
	 * @return Keep alive period in seconds.
	 */
	public int getKeepAliveSeconds(int fallback) {
		return config.getInt(VAR_EXPERT_KEEP_ALIVE_SECONDS, fallback);
	}

	/**
	 * @param fallback
	 * @return Keep alive is sending PING?
	 */
	public boolean getKeepAlivePing(boolean fallback) {
		return config.getBoolean(VAR_EXPERT_KEEP_ALIVE_PING, fallback);
	}

	/**
	 * @param fallback
	 * @return Keep alive will resolve to File in keep alive call.
	 */
	public boolean getKeepAliveResolve(boolean fallback) {
		return config.getBoolean(VAR_EXPERT_KEEP_ALIVE_RESOLVE, fallback);
	}

	/**
	 * @param fallback
	 * @return Display file before download?
	 */
	public boolean getDisplayBefore(boolean fallback) {
		return config.getBoolean(VAR_EXPERT_DISPLAY_BEFORE, fallback);
	}
	
	/**
	 * @param fallback
	 * @return Encoding
	 */
	public String getEncoding(String fallback) {
		return (String) config.getObject(VAR_EXPERT_ENCODING, String.class, fallback);
	}

	/**
	 * @param fallback
	 * @return Host
	 */
	public String getHost(String fallback) {
		return (String) config.getObject(PARAM_HOST, String.class, fallback);
	}

	/**
	 * @param fallback
	 * @return Port
	 */
	public int getPort(int fallback) {
		return config.getInt(PARAM_PORT, fallback);
	}

	/**
	 * @param fallback
	 * @return Path to the root of connected file system.
	 */
	public String getPath(String fallback) {
		return (String) config.getObject(PARAM_PATH, String.class, fallback);
	}

	/**
	 * @param fallback
	 * @return User name.
	 */
	public String getUser(String fallback) {
		return (String) config.getObject(PARAM_USER, String.class, fallback);
	}

	/**
	 * @param user User name
	 */
	public void setUser(String user) {
		config.setObject(PARAM_USER, user);
	}

	/**
	 * @param fallback
	 * @return Password.
	 */
	public String getPassword(String fallback) {
		return (String) config.getObject(PARAM_USER_PASSWORD, String.class, fallback);
	}

	/**
	 * @param password Password
	 */
	public void setPassword(String password) {
		config.setObject(PARAM_USER_PASSWORD, password);
	}

	/**
	 * @param fallback
	 * @return Save password.
	 */
	public boolean getSavePassword(boolean fallback) {
		return config.getBoolean(PARAM_SAVE_PASSWORD, fallback);
	}

	/**
	 * @param save Save password
	 */
	public void setSavePassword(boolean save) {
		config.setBoolean(PARAM_SAVE_PASSWORD, save);
	}

	/**
	 * @return Configuration cache.
	 */
	public Configuration getCache() {
		return config;
	}

	/**
	 * @return Is configuration cache empty?
	 */
	public boolean isCacheEmpty() {
		return this.config.isEmpty();
	}

	/**
	 * Get new (not used) connection ID.
	 *
	 * @param connections Existing connections
	 * @return New connection ID
	 */
	public static String getUniqueConnectionID(Vector<VFSConnection> connections) {
		// The IDs of the existing connections are collected once, with missing IDs read as "".
		// Random UUIDs are then drawn until one is not in that list. A null list throws
		// NullPointerException.
		String ret = null;
		int size = connections.size();
		String[] ids = new String[size];
		for (int i = 0; i < size; i++) {
			ids[i] = connections.elementAt(i).getID("");
		}
		ret = UUID.randomUUID().toString();
		while (JavaUtils.elementOf(ret, ids)) {
			ret = UUID.randomUUID().toString();
		}
		return ret;
	}

	/**
	 * Create connection from parameters.
	 *
	 * @param vfsmanager VFS file system manager
	 * @param protocol   Connection protocol
	 * @param id         Unique connection ID
	 * @return Connection or null if invalid.
	 */
	public static VFSConnection createConnection(VFSFileSystemManager vfsmanager, String protocol, String id) {
		if (vfsmanager == null) {
			return null;
		}
		if (protocol == null) {
			return null;
		}
		// A null id is not checked here, so the constructor throws NullPointerException instead of
		// this method returning null.
		VFSConnection vfsconn = new VFSConnection(vfsmanager, id);
		vfsconn.setProtocol(protocol);
		return vfsconn;
	}

	/**
	 * @param vfsmanager
	 * @param protocol
	 * @param id
	 * @param config
	 * @param options
	 * @return Connection from configuration &options variables.
	 */
	public static VFSConnection createConnection(VFSFileSystemManager vfsmanager, String protocol, String id,
			Configuration config, FileSystemOptions options) {
		if (vfsmanager == null) {
			return null;
		}
		if (protocol == null) {
			return null;
		}
		// A null config or options also reaches the constructor and throws NullPointerException.
		// Only a null manager or protocol returns null.
		return new VFSConnection(vfsmanager, id, config, options);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getID(null);
	}

	/**
	 * @return Is this connection correctly connected? (This method may connect to
	 *         server).
	 */
	public boolean isConnected() {
		// Resolves the root URI, not the configured path, so this may open a network connection.
		FileObject uri = VFSUtils.getURL(vfsManager, getRootURI(), this);
		return VFSUtils.available(uri);
	}

	/**
	 * @return Get connection host.
	 */
	public String getURIHost() {
		// Returns null when the URI cannot be built or parsed.
		String ret = null;
		try {
			VFSURI url = new VFSURI(getURI());
			ret = url.getHost();
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * @param connections
	 * @return Is connection valid? Null if valid, otherwise return type of
	 *         problem.
	 */
	public String isValid(Vector<VFSConnection> connections) {
		// Returns null when valid, otherwise a localized message for the first failed check. Cloud
		// schemes need a user name unique per protocol plus credentials. Every other scheme needs
		// a unique name and a URI that can be built. A null or empty list skips the uniqueness
		// check.
		String invalid = null;
		String protocol = getProtocol("");
		if (protocol.equals(VFSLib.getSharedInstance().getSchemeDropbox())
				|| protocol.equals(VFSLib.getSharedInstance().getSchemeGoogleDrive())
				|| protocol.equals(VFSLib.getSharedInstance().getSchemeAmazonS3())) {
			// cloud storage specifics
			boolean unique = true;
			if (connections != null && !connections.isEmpty()) {
				unique = checkUniqueUser(connections);
			}
			if (!unique) {
				invalid = VFSLibSettings.getUserText(VFSConnection.class, "USER_NOT_UNIQUE", new String[] { "(%scheme%)" },
						new String[] { protocol });
			} else {
				// dropbox - check token mandatory
				if (protocol.equals(VFSLib.getSharedInstance().getSchemeDropbox())) {
					DbxFileSystemConfigBuilder dbx = new DbxFileSystemConfigBuilder();
					String token = dbx.getAccessToken(options);
					// A token of only whitespace counts as missing.
					if (token == null || token.trim().isEmpty()) {
						invalid = VFSLibSettings.getUserText(VFSConnection.class, "INVALID_EMPTY_TOKEN");
					}
				}
				// google - check token mandatory
				else if (protocol.equals(VFSLib.getSharedInstance().getSchemeGoogleDrive())) {
					GDriveFileSystemConfigBuilder gdrive = new GDriveFileSystemConfigBuilder();
					String token = gdrive.getAccessToken(options);
					if (token == null || token.trim().isEmpty()) {
						invalid = VFSLibSettings.getUserText(VFSConnection.class, "INVALID_EMPTY_TOKEN");
					}
				}
				// amazon s3 check keys & bucket
				else if (protocol.equals(VFSLib.getSharedInstance().getSchemeAmazonS3())) {
					S3FileSystemConfigBuilder s3 = new S3FileSystemConfigBuilder();
					String accesskey = s3.getAccessKeyID(options);
					String secretkey = s3.getSecretKey(options);
					String bucket = s3.getBucketName(options);
					if (accesskey == null || accesskey.trim().isEmpty() || secretkey == null
							|| secretkey.trim().isEmpty() || bucket == null || bucket.trim().isEmpty()) {
						invalid = VFSLibSettings.getUserText(VFSConnection.class, "INVALID_S3_PARAMS");
					}
				}
			}
		} else {
			boolean unique = true;
			if (connections != null && !connections.isEmpty()) {
				unique = checkUniqueName(connections);
			}
			if (!unique) {
				invalid = VFSLibSettings.getUserText(VFSConnection.class, "NAME_NOT_UNIQUE");
			} else {
				// getURI returns null when any part of the URI cannot be assembled, so this
				// catches a malformed host, port or path.
				if (getURI() == null) {
					invalid = VFSLibSettings.getUserText(VFSConnection.class, "INVALID_CONNECTION");
				}
			}
		}
		return invalid;
	}

	/**
	 * @return Is this connection reachable?
	 */
	public boolean isReachable() {
		FileObject target = null;
		try {
			// Any Exception or Error while resolving counts as unreachable. The result is true
			// only when a FileObject comes back.
			target = vfsManager.resolveFile(getURI(), this);
		} catch (Exception e) {
			// ignore
		} catch (Error e) {
			// ignore
		}
		return (target != null);
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public VFSConnection clone() throws CloneNotSupportedException {
		// The clone gets its own Configuration and its own FileSystemOptions, so setters on the
		// clone do not reach the original. The manager and ID stay shared, and because the ID
		// matches, the uniqueness checks never count the original against its clone.
		Configuration temp = new Configuration();
		ConfigUtils.copyVariables(config, temp);
		FileSystemOptions options = (FileSystemOptions) this.options.clone();
		return new VFSConnection(vfsManager, getID(null), temp, options);
	}

	/**
	 * @return URI string.
	 */
	public String getURI() {
		return getURI(null, null);
	}

	/**
	 * Get URI to connection's path obtained from host name, port, path, user name
	 * and password.
	 *
	 * @param username
	 * @param password
	 * @return URI string.
	 */
	public String getURI(String username, String password) {
		String ret = null;
		try {
			String userinfo = null;
			// A null argument falls back to the stored value. An explicit empty string suppresses
			// it instead, so getURI("", null) yields a URI without user info.
			if (username == null) {
				username = getUser("");
			}
			if (password == null) {
				password = getPassword("");
			}
			// User info is added only when a user name exists. A password without a user is
			// dropped. Example: user "bob" with password "" gives "bob", and with password "x"
			// gives "bob:x".
			if (username.length() >= 1) {
				userinfo = username;
				if (password.length() >= 1) {
					userinfo = userinfo + ':' + password;
				}
			}
			// Protocol, host and path default to null when their entries were removed.
			VFSURI uri = new VFSURI(getProtocol(null), userinfo, getHost(null), getPort(-1), getPath(null), null, null);
			ret = uri.toString();
		} catch (Exception e) {
			// ignore
			ret = null;
		}
		return ret;
	}

	/**
	 * @return URI to the root of connected file system.
	 */
	public String getRootURI() {
		return getRootURI(null, null);
	}

	/**
	 * @param username
	 * @param password
	 * @return URI to the root of connected file system.
	 */
	public String getRootURI(String username, String password) {
		String ret = null;
		try {
			String userinfo = null;
			if (username == null) {
				username = getUser("");
			}
			if (password == null) {
				password = getPassword("");
			}
			if (username.length() >= 1) {
				userinfo = username;
				if (password.length() >= 1) {
					userinfo = userinfo + ':' + password;
				}
			}
			// Same as getURI except the path is omitted, so the URI points at the server root
			// rather than the configured path.
			VFSURI uri = new VFSURI(getProtocol(null), userinfo, getHost(null), getPort(-1), null, null, null);
			ret = uri.toString();
		} catch (Exception e) {
			// ignore
			ret = null;
		}
		return ret;
	}

	/**
	 * @return Get a URI to be displayed for this connection (user name only, no
	 *         password).
	 */
	public String getDisplayURI() {
		String ret = null;
		try {
			String userinfo = null;
			// Only the user name goes into user info, so the password never appears in the
			// displayed string.
			if (getUser("").length() >= 1) {
				userinfo = getUser("");
			}
			VFSURI uri = new VFSURI(getProtocol(null), userinfo, getHost(null), getPort(-1), getPath(null), null, null);
			ret = uri.toString();
		} catch (Exception e) {
			// ignore
			ret = null;
		}
		return ret;
	}

	/**
	 * @param url
	 * @param compareuser
	 * @return Is applicable for passed URI from an other computer?
	 */
	public boolean isApplicable(String url, boolean compareuser) {
		boolean applicable = false;
		try {
			String userinfo = null;
			if (getUser("").length() >= 1) {
				userinfo = getUser("");
			}
			// Only scheme, host, port and, if compareuser is set, user name are compared. Path and
			// password are left out. Both sides are rebuilt through VFSURI with the same fields,
			// so their string forms can be compared directly. A URL that fails to parse gives
			// false.
			VFSURI uri = new VFSURI(getProtocol(null), compareuser ? userinfo : null, getHost(null), getPort(-1), null,
					null, null);
			String displayuri = uri.toString();
			uri = new VFSURI(VFSUtils.getDisplayURIUsernameOnly(url, null));
			uri = new VFSURI(uri.getScheme(), compareuser ? uri.getUserInfo() : null, uri.getHost(), uri.getPort(), null,
					null, null);
			String paramuri = uri.toString();
			if (displayuri.equals(paramuri)) {
				applicable = true;
			}
		} catch (Exception e) {
			// ignore
			applicable = false;
		}
		return applicable;
	}

	/**
	 * @param scheme
	 * @param encoding supported encoding
	 * @return Default file system options by scheme.
	 */
	public static FileSystemOptions getDefaultFileSystemOptions(String scheme, String encoding) {
		// A null scheme returns empty options. An unknown scheme also returns options with nothing
		// set.
		FileSystemOptions options = new FileSystemOptions();
		if (scheme == null) {
			return options;
		}
		// sftp
		try {
			if (scheme.equals("sftp")) {
				SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();
				// "yes" makes SFTP reject hosts whose key is not already known.
				builder.setStrictHostKeyChecking(options, "yes");
				// With false, paths are resolved from the server root rather than the user's home
				// directory.
				builder.setUserDirIsRoot(options, false);
				// A null or blank encoding leaves the library default in place.
				if (encoding!=null && !encoding.trim().isEmpty()) {
					builder.setFileNameEncoding(options, encoding);
				}
			}
			// ftp
			else if (scheme.equals("ftp")) {
				FtpFileSystemConfigBuilder builder = FtpFileSystemConfigBuilder.getInstance();
				// False selects active FTP mode.
				builder.setPassiveMode(options, false);
				builder.setUserDirIsRoot(options, false);
				if (encoding!=null && !encoding.trim().isEmpty()) {
					builder.setControlEncoding(options, encoding);
				}
			}
			// ftps
			else if (scheme.equals("ftps")) {
				FtpsFileSystemConfigBuilder builder = FtpsFileSystemConfigBuilder.getInstance();
				builder.setPassiveMode(options, false);
				builder.setUserDirIsRoot(options, false);
				if (encoding!=null && !encoding.trim().isEmpty()) {
					builder.setControlEncoding(options, encoding);
				}
			}
		} catch (Throwable e) {
			// ignore
		}
		// cloud storage
		try {
			VFSLib vfslib = VFSLib.getSharedInstance();
			if (scheme.equals(vfslib.getSchemeDropbox())) {
				DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();
				// Chunk size is 4096 bytes.
				builder.setChunkSize(options, 4096); // 4 KB
			} else if (scheme.equals(vfslib.getSchemeGoogleDrive())) {
				GDriveFileSystemConfigBuilder builder = GDriveFileSystemConfigBuilder.getSharedInstance();
				builder.setUseTrash(options, true);
			} else if (scheme.equals(vfslib.getSchemeAmazonS3())) {
				// no specific options
			}
		} catch (Throwable e) {
			// ignore
		}
		return options;
	}

	/**
	 * @param connections
	 * @return Is username unique for protocol schemes (gdrive, s3, ...)?
	 */
	public boolean checkUniqueUser(Vector<VFSConnection> connections) {
		if (connections == null) {
			throw new NullPointerException();
		}
		boolean valid = true;
		try {
			String username = getUser("");
			String protocol = getProtocol("");
			for (VFSConnection next : connections) {
				// A connection is skipped by identity or by equal ID, so a copy carrying the same
				// ID is not reported as a duplicate of itself.
				if (next == this || next.getID("").equals(getID(""))) {
					continue;
				}
				String protocol2 = next.getProtocol("");
				if (!protocol.equals(protocol2)) {
					continue;
				}
				String username2 = next.getUser("");
				// User names must match exactly, case included. Two connections of the same
				// protocol with empty user names count as duplicates.
				if (username.equals(username2)) {
					valid = false;
					break;
				}
			}
		} catch (Exception e) {
			// invalid
			valid = false;
		}
		return valid;
	}

	/**
	 * Name must be unique.
	 *
	 * @param connections
	 * @return Check unique name.
	 */
	public boolean checkUniqueName(Vector<VFSConnection> connections) {
		if (connections == null) {
			throw new NullPointerException();
		}
		boolean valid = true;
		try {
			String name = getName("");
			for (VFSConnection next : connections) {
				// Same self-exclusion as checkUniqueUser, by identity or equal ID.
				if (next == this || next.getID("").equals(getID(""))) {
					continue;
				}
				String name2 = next.getName("");
				// Names are compared across all protocols, and the match is exact and
				// case-sensitive. Two empty names count as duplicates.
				if (name.equals(name2)) {
					valid = false;
					break;
				}
			}
		} catch (Exception e) {
			// invalid
			valid = false;
		}
		return valid;
	}
}
