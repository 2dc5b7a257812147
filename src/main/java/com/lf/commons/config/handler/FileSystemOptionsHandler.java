/*
 * Serializes VFS FileSystemOptions in two steps. First ConfigUtils flattens them into a
 * Configuration, then the Configuration handler stores that Configuration. Deserialization runs
 * the same two steps in reverse. Options whose value type has no handler are dropped with a
 * warning during flattening, so they do not survive a round trip.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.ConfigFactory;
import com.lf.commons.config.ConfigUtils;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.TypeHandler;

import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The Class FileSystemOptionsHandler.
 */
public class FileSystemOptionsHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return FileSystemOptions.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			FileSystemOptions options = (FileSystemOptions)value;
			// we must be sure in some multithread situation, that only one thread can read/write to the options.
			synchronized(options) {
				String result = null;
				try {
					// Each option becomes the keys name.name, name.type, name.value and name.class
					// in the Configuration.
					Configuration config = ConfigUtils.convertFromFileSystemOptions(options);
					TypeHandler confighandler = ConfigFactory.createTypeHandler(Configuration.class);
					result = confighandler.serialize(config);
				} catch(Exception e) {
					e.printStackTrace();
				}
				if (result != null) {
					return result;
				}
			}
		} catch (Exception e) {}
		// Reached when the cast fails or when the Configuration handler throws and result stays
		// null.
		throw new IllegalArgumentException();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#deserialize(java.lang.String)
	 */
	@Override
	public Object deserialize(String value) throws IllegalArgumentException {
		try {
			TypeHandler confighandler = ConfigFactory.createTypeHandler(Configuration.class);
			Configuration config = (Configuration)confighandler.deserialize(value);
			// When rebuilding, any entry whose class key is missing or "null" is skipped, so that
			// option is not set.
			return ConfigUtils.convertToFileSystemOptions(config);
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

}
