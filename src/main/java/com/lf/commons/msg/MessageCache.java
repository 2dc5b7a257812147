package com.lf.commons.msg;

import com.lf.commons.config.Configuration;
import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.Locale;
import com.lf.vfslib.net.VFSFileSystemManager;

import java.beans.Beans;
import java.text.DecimalFormat;
import java.util.Hashtable;

import org.apache.commons.vfs2.FileObject;

/**
 * This class represents a message cache.
 * <br>The cache allows to request multiple messages which
 * are located in the same part of the message list for an
 * embedded localization folder. So if a client requests
 * a message at the first time, the loader loads the whole
 * range of to the message located module and will
 * deliver all following messages in this module very
 * fast.
 * 
 */
public class MessageCache {

	/** Holds the cached message pages by their number range */
	protected Hashtable<String, Configuration> cachePagesByRange;

	/** The currently to use locale */
	protected Locale locale;

	/** The message code identifier prefix */
	protected String id;

	/** The whole message code base filesystem path */
	protected FileObject path;

	/**
	 * Design time only constructor
	 */
	public MessageCache() throws InstantiationException {
		super();
		// Check unwanted instantiation
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	/**
	 * Create a new instance
	 */
	public MessageCache(Locale locale, String id, FileObject path) {
		super();
		// All three values are needed to build keys and page file paths.
		if (locale == null || id == null || path == null) {
			throw new IllegalArgumentException();
		}
		this.cachePagesByRange = new Hashtable<String, Configuration>(0);
		this.locale = locale;
		this.id = id;
		this.path = path;
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Check the page range cache
		if (this.cachePagesByRange != null) {
			this.cachePagesByRange.clear();
		}
	}

	/**
	 * Will get a message for the current cache by its
	 * code number. The method returns <code>null</code> if
	 * no message is defined for the given code.
	 * 
	 * @param code the to request message code
	 * @param prefix indicated if message code prefix or not
	 * @return the requested message or <code>null</code>
	 */
	public synchronized String getMessage(String code, boolean prefix) {
		// This message code number variables
		int num;
		String range;
		// Extract the code number
		try {
			// A plain number groups into a page of 100 codes, e.g. "1234" gives range "1200".
			num = Integer.parseInt(code);
			// It is okay integer number
			range = new DecimalFormat("0000").format(Math.floor(num/100d)*100);
		} catch (Exception exc) {
			// Extract last range
			try {
				// For codes like "ABC-0042" only the number after the last '-' counts, grouped into
				// the same page of 100 codes, e.g. 1234 gives "1200".
				int index = code.lastIndexOf('-');
				num = Integer.parseInt(code.substring(index+1));
				// It is okay integer number
				range = new DecimalFormat("0000").format(Math.floor(num/100d)*100);
			} catch (Exception exc2) {
				return null;
			}
		}
		// Message keys use the id, a dash and the number padded to four digits, e.g. "ABC-0042".
		String fullnum = new DecimalFormat("0000").format(num);
		// Grab the prefix cache
		Configuration page = this.cachePagesByRange.get(range);
		// Wrap all in an try block to perform the
		// messages request.
		try {
			// Build the optional code prefix
			String pre = (prefix ? this.id+'-'+fullnum+": " : "");
			// We have possible found this message ?
			if (page.contains(this.id+'-'+fullnum)) {
				// A page that was never loaded is null here, so the resulting exception sends the
				// call to the load path below.
				return pre+page.getObject(this.id+'-'+fullnum, String.class.getName());
			} else {
				return null;
			}
		} catch (Exception exc) {
			// Check if new created
			if (page == null) {
				// Create the new page
				page = new Configuration();
				// A page that fails to load stays empty and is still cached, so codes in that
				// range return null without another read.
				try {
					// Create the string based url
					String path = this.path.getName().getURI()+'/'+range+".conf";
					// Get the file system manager for the classpath context
					VFSFileSystemManager vfsmanager = CommonsSettings.getManagerClasspath();
					// Try to grab the file object
					FileObject target = vfsmanager.resolveFile(path);
					// Just read the configuration object
					page.read(target.getContent().getInputStream());
				} catch (Exception exc2) {
					// Just ignore this problem
				}
				// Memory the new created cache
				this.cachePagesByRange.put(range, page);
				// Please repeat procedure
				String pre = (prefix ? this.id+'-'+fullnum+": " : "");
				// We have possible found this message ?
				if (page.contains(this.id+'-'+fullnum)) {
					return pre+page.getObject(this.id+'-'+fullnum, String.class.getName());
				} else {
					return null;
				}
			} else {
				// A cached page that throws while reading returns null instead of being reloaded.
				return null;
			}
		}
	}

}
