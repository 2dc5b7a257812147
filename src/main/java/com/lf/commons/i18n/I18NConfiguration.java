package com.lf.commons.i18n;

import com.lf.commons.config.Configuration;
import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.ReflectionUtils;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * An extended configuration for process with dictionaries or settings put
 * into resource configuration files. Those may localize GUI elements or just
 * supply constants in a language specific way, hence the name.
 * Fields whose names start with <i>I18N_</i> or end with <i>_I18N</i> are
 * bound: string fields get their value, component fields get their text
 * and tool tip text (keys <i>name.text</i> and <i>name.tooltip</i>).
 */
public class I18NConfiguration extends Configuration
{
	// ================================================================
    // Methods.
    // ================================================================
	/**
	 * Localizes all variables whose names start with <i>I18N_</i> or end
	 * with <i>_I18N</i>. The key is the variable name without that marker,
	 * optionally prefixed by the class name and a colon as separator.
	 * 
	 * @param target     object to localize.
	 * @param targetClass object class to process.
	 * @param prefix    <i>1</i> for "<i>class name</i>:<i>variable</i>",
	 *                  <i>2</i> for "<i>variable</i>".
	 * @return the number of elements localized.
	 */
	public synchronized int localize(Object target, Class targetClass,
			                         int prefix)
	{
		if (target == null)
		{
			throw new NullPointerException("Localization target must not be null");
		}
		if ((prefix != 1) && (prefix != 2))
		{
			throw new IllegalArgumentException("Localization prefix mode is invalid");
		}

		// Find all variables with it...
		int count = 0;
		Class objectClass = target.getClass();
		// The target must be an instance of targetClass or of a subclass, because only the fields
		// declared in targetClass are looked at.
		if ((!targetClass.equals(objectClass)) &&
			(!ReflectionUtils.isSubclassing(objectClass, targetClass)))
		{
			throw new IllegalArgumentException("Object does not apply to class type " +
					                           targetClass);
		}

		Field[] fields = targetClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			String name = fields[i].getName();
			if (name.startsWith("I18N_"))
			{
				if (prefix == 1)
					name = targetClass.getName() + ':' + name.substring(5);
				else
					name = name.substring(5);
			}
			else if (name.endsWith("_I18N"))
			{
				if (prefix == 1)
					name = targetClass.getName() + ':' + name.substring(0, name.length() - 5);
				else
					name = name.substring(0, name.length() - 5);
			}
			else
				continue;

			// Bind the value of the variable to the value with given
			// prefix. Check whether we have a textual element here...
			Class clazz = fields[i].getType();
			// Needed so private and protected fields can be read and written.
			fields[i].setAccessible(true);

			try
			{
				if (clazz.equals(String.class))
				{
					if (super.contains(name))
					{
						Object value = super.getObject(name, String.class);
						if (value != null)
						{
							fields[i].set(target, value);
							count++;
						}
					}
				}
				else if (ReflectionUtils.isSubclassing(clazz, Component.class))
				{
					// Find new text value for component...
					Component comp = (Component)fields[i].get(target);
					if (comp == null)
					{
						CommonsSettings.logMessage("COMMONS-0011", Level.WARNING,
								                   "(%variable%)", name);

						String msg = CommonsSettings.getUserMessage("COMMONS-0011");
						// replaceAll treats "(%variable%)" as a regular expression whose group
						// matches only "%variable%", so the brackets in the message are kept
						// around the name.
						msg = msg.replaceAll("(%variable%)", name);
						System.err.println(msg);
					}
					else
					{
						boolean textok = true, tooltipok = true;
						String text = name + ".text";
						String tooltip = name + ".tooltip";
						Method method;
						try
						{
							// A component without setText throws here and its text is skipped
							// silently; only a failure while reading or invoking is logged and
							// stops the count.
							method = comp.getClass().getMethod("setText", new Class[] { String.class } );
							try
							{
								if (super.contains(text))
								{
									Object value = super.getObject(text, String.class);
									if (value != null)
										method.invoke(comp, new Object[] { value });
								}
							}
							catch (Exception e)
							{
								CommonsSettings.logMessage("COMMONS-0011", Level.WARNING,
	                    	                               "(%variable%)", text);
								textok = false;
							}
						}
						catch (Exception e2)
						{
						}

						try
						{
							method = comp.getClass().getMethod("setToolTipText", new Class[] { String.class } );
							try
							{
								if (super.contains(tooltip))
								{
									Object value = super.getObject(tooltip, String.class);
									if (value != null)
										method.invoke(comp, new Object[] { value });
								}
							}
							catch (Exception e)
							{
								CommonsSettings.logMessage("COMMONS-0011", Level.WARNING,
	                    	                               "(%variable%)", tooltip);
								tooltipok = false;
							}
						}
						catch (Exception e3)
						{
						}

						// The component counts as localized even when neither key exists, as long
						// as nothing failed.
						if (textok && tooltipok)
							count++;
					}
				}
			}
			catch (Exception e)
			{
				CommonsSettings.logMessage("COMMONS-0011", Level.WARNING,
                                           "(%variable%)", name);
			}
		}

		String[] regex = new String[] {"(%count%)", "(%target%)"};
		String[] replace = new String[] {String.valueOf(count), target.getClass().getName()};
		CommonsSettings.logMessage("COMMONS-0012", Level.CONFIG, regex, replace);
		return count;
	}

	/**
	 * Extracts texts from GUI elements and writes them to this configuration.
	 * Is useful when initially extracting texts from GUI elements for later
	 * translation.
	 * 
	 * @param target   object which contains information about the texts.
	 * @param prefix  prefix mode to use.
	 * @return the number of elements found and converted.
	 */
	public synchronized int extractLocalization(Object target, int prefix)
	{
		if (target == null)
		{
			throw new NullPointerException("Localization target must not be null");
		}
		if ((prefix != 1) && (prefix != 2))
		{
			throw new IllegalArgumentException("Localization prefix mode is invalid");
		}

		// Find all variables with it...
		int count = 0;
		// Unlike localize, only fields declared by the runtime class itself are scanned, so
		// inherited fields are not extracted.
		Field[] fields = target.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			String name = fields[i].getName();
			if (name.startsWith("I18N_"))
			{
				if (prefix == 1)
					name = target.getClass().getName() + ':' + name.substring(5);
				else
					name = name.substring(5);
			}
			else if (name.endsWith("_I18N"))
			{
				if (prefix == 1)
					name = target.getClass().getName() + ':' + name.substring(0, name.length() - 5);
				else
					name = name.substring(0, name.length() - 5);
			}
			else
				continue;

			// Bind the value of the variable to the value with given
			// prefix. Check whether we have a textual element here...
			Class clazz = fields[i].getType();
			fields[i].setAccessible(true);

			try
			{
				if (clazz.equals(String.class))
				{
					Object value = fields[i].get(target);
					// Null or blank values are not written, so they never overwrite existing keys
					// with empty text.
					if ((value != null) &&
						(((String)value).trim().length() > 0))
					{
						super.setObject(name, value);
						count++;
					}
				}
				else if (ReflectionUtils.isSubclassing(clazz, Component.class))
				{
					// Find new text value for component...
					Component comp = (Component)fields[i].get(target);
					if (comp == null)
					{
						CommonsSettings.logMessage("COMMONS-0013", Level.WARNING,
								                   "(%variable%)", name);

						String msg = CommonsSettings.getUserMessage("COMMONS-0013");
						msg = msg.replaceAll("(%variable%)", name);
						System.err.println(msg);
					}
					else
					{
						boolean textok = true, tooltipok = true;
						String text = name + ".text";
						String tooltip = name + ".tooltip";
						Method method;
						Object value;
						try
						{
							method = comp.getClass().getMethod("getText");
							try
							{
								value = method.invoke(comp);
								// The cast assumes getText returns a String; any other type raises
								// an exception, which is logged and marks the text as failed.
								if ((value != null) &&
									(((String)value).trim().length() > 0))
									super.setObject(text, value);
							}
							catch (Exception e)
							{
								CommonsSettings.logMessage("COMMONS-0013", Level.WARNING,
	                    	                               "(%variable%)", text);
								textok = false;
							}
						}
						catch (Exception e2)
						{
						}

						try
						{
							method = comp.getClass().getMethod("getToolTipText");
							try
							{
								value = method.invoke(comp);
								if ((value != null) &&
									(((String)value).trim().length() > 0))
									super.setObject(tooltip, value);
							}
							catch (Exception e)
							{
								CommonsSettings.logMessage("COMMONS-0013", Level.WARNING,
	                    	                               "(%variable%)", tooltip);
								tooltipok = false;
							}
						}
						catch (Exception e3)
						{
						}

						if (textok && tooltipok)
							count++;
					}
				}
			}
			catch (Exception e)
			{
				CommonsSettings.logMessage("COMMONS-0013", Level.WARNING,
                                           "(%variable%)", name);
			}
		}

		String[] regex = new String[] {"(%count%)", "(%target%)"};
		String[] replace = new String[] {String.valueOf(count), target.getClass().getName()};
		CommonsSettings.logMessage("COMMONS-0014", Level.CONFIG, regex, replace);
		return count;
	}
}
