package com.lf.vfslib.core.i18n.eng_US;

import com.lf.commons.i18n.Locale;
import com.lf.commons.i18n.spi.Localization;

/**
 * The eng_US localization container of VFSLib: I18NUtils finds this folder through this class file,
 * and the service loader lists its locale.
 */
public class Localization_eng_US implements Localization
{
	public Locale getLocale()
	{
		return new Locale("eng", "US");
	}
}
