package com.lf.commons.config;

import com.dropbox.core.DbxEntry;
import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.ReflectionUtils;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The Class ConfigUtils.
 */
public class ConfigUtils {
	
	/**
	    * Copy variables.
	    *
	    * @param from the source configuration
	    * @param to the destination configuration
	    */
	public static void copyVariables(Configuration from, Configuration to) {
		copyVariables(from, to, null);
	}
	
	/**
	 * Copy variables.
	 *
	 * @param from the source configuration
	 * @param to the destination configuration
	 * @param prefix the prefix to add to variable name
	 */
	public static void copyVariables(Configuration from, Configuration to, String prefix) {
		// A null prefix copies names unchanged, and variables already in the target with the same
		// name are overwritten.
		Hashtable<String, String> cache = from.getCache();
		Enumeration en = cache.keys();
		while (en.hasMoreElements()) {
			String variable = (String)en.nextElement();
			String value = cache.get(variable);
			to.setVariable(prefix != null ? prefix + variable : variable, value);
		}
	}
	
	/**
	 * Convert to {@link FileSystemOptions} from an {@link Configuration}.
	 * @param config the {@link Configuration}
	 * @return the {@link FileSystemOptions}
	 */
	public static FileSystemOptions convertToFileSystemOptions(Configuration config) {
		FileSystemOptions options = new FileSystemOptions();
		try {
			Method method_setOption = options.getClass().getDeclaredMethod("setOption", Class.class, String.class, Object.class);
			method_setOption.setAccessible(true);
			
			Hashtable<String, String> cache = config.getCache();
			Enumeration<String> en = cache.keys();
			while (en.hasMoreElements()) {
				try {
					String fullkey = en.nextElement();
					// Each option is stored as four entries sharing one name: "name.name",
					// "name.type", "name.value" and "name.class". Only the ".name" entry starts a
					// rebuild.
					if (fullkey.endsWith(".name")) {
						String name = cache.get(fullkey);
						String type = cache.get(name + ".type");
						// The literal string "null" marks an option whose value was null when it
						// was stored, so it is restored as null.
						Object value = (type != null && !type.equals("null") ? config.getObject(name + ".value", Class.forName(type)) : null);
						String classtype = cache.get(name + ".class");
						if (classtype != null && !classtype.equals("null")) {
							Class clazz = Class.forName(classtype);
							// setOption is not public on FileSystemOptions, so it has to be
							// reached by reflection with setAccessible.
							method_setOption.invoke(options, clazz, name, value);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return options;
	}
	
	/**
	 * Convert from {@link FileSystemOptions} to an {@link Configuration}.
	 * @param options the {@link FileSystemOptions}
	 * @return the {@link Configuration}
	 */
	public static Configuration convertFromFileSystemOptions(FileSystemOptions options) {
		Configuration config = new Configuration();
		try {
			Map map = (Map)ReflectionUtils.getDeclaredField(options, "options");
			Iterator iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				try {
					Object key = iterator.next();
					String name = (String)ReflectionUtils.getDeclaredField(key, "name");
					config.setObject(name + ".name", name);
					Object value = map.get(key);
					// Values whose type the configuration cannot store are logged and left out,
					// and only their ".name" entry remains.
					if (value == null || config.isTypeSupported(value.getClass())) {
						config.setObject(name + ".type", (value != null ? value.getClass().getName() : "null"));
						// Values are stored through their type's handler, which reads them back.
						config.setObject(name + ".value", (value != null ? value : "null"));
						Class clazz = (Class)ReflectionUtils.getDeclaredField(key, "fileSystemClass");
						config.setObject(name + ".class", clazz.getName());
					} else {
						CommonsSettings.logMessage(Level.WARNING, "File system option type " + value.getClass().getName() + " not supported!");
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Convert from {@link DbxEntry} to {@link Properties}.
	 *
	 * @param entry the entry
	 * @return the properties
	 */
	public static Properties convertFromDbxEntry(DbxEntry entry) {
		Properties props = new Properties();
		try {
			StringBuilder builder = new StringBuilder(0);
			entry.toStringMultiline(builder, 0, true);
			LineNumberReader reader = new LineNumberReader(new StringReader(builder.toString()));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				line = readConvert(line);
				int pos;
				// Lines without '=' are ignored. Only the first '=' splits the line, and the value
				// keeps any further '=' characters.
				if ((pos = line.indexOf('=')) > -1) {
					String variable = line.substring(0, pos).trim();
					// One leading and one trailing double quote are removed, so a value written as
					// "abc" becomes abc.
					String value = line.substring(pos + 1).trim().replaceAll("(^[\"]|[\"]$)", "");
					props.setProperty(variable, value);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Read and convert data.
	 *
	 * @param theString the the string
	 * @return the converted string
	 */
	static String readConvert(String theString) {
        int len = theString.length();
        // Doubling the length can overflow int for very long input. A negative result is clamped
        // to Integer.MAX_VALUE.
        int bufLen = len * 2;
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }
        StringBuilder outBuffer = new StringBuilder(bufLen);

        for(int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);
            // A backslash at the very end has no following character and is copied unchanged.
            if (aChar == '\\' && x + 1 < len) {
                // unescape the known sequences, keep the backslash otherwise
                switch (theString.charAt(x + 1)) {
                case '#':
                    outBuffer.append('#');
                    x++;
                    break;
                case '=':
                    outBuffer.append('=');
                    x++;
                    break;
                case '\\':
                    outBuffer.append('\\');
                    x++;
                    break;
                case 'n':
                    outBuffer.append('\n');
                    x++;
                    break;
                case 'r':
                    outBuffer.append('\r');
                    x++;
                    break;
                default:
                    outBuffer.append(aChar);
                    break;
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }
	
}
