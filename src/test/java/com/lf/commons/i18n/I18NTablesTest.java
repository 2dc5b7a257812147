package com.lf.commons.i18n;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.lang.strategy.NeverStrategy;
import com.lf.commons.msg.MessageCache;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commons eng_US container and the language, country and charset tables.
 */
class I18NTablesTest
{
	@Test
	void commonsMessagesAndTexts(@TempDir File dir) throws Exception
	{
		// a prefixed code reads the same page of 100 codes as its plain number
		Files.writeString(new File(dir, "0100.conf").toPath(), "X-0123=Page one hundred\n");
		// Codes 0100 to 0199 share the file 0100.conf, so X-0123 and 0123 both land in the file
		// written above.
		MessageCache cache = new MessageCache(new Locale("eng", "US"), "X", VFS.getManager().toFileObject(dir));
		assertEquals("Page one hundred", cache.getMessage("X-0123", false));
		// With true the reply is prefixed by the full code and a colon, even when asked by the
		// plain number.
		assertEquals("X-0123: Page one hundred", cache.getMessage("0123", true));

		CommonsSettings settings = CommonsSettings.getSharedInstance();
		// The plain number 0001 gets the COMMONS prefix, and (%file%) is replaced by the value
		// given.
		assertEquals("COMMONS-0001: Internationalized texts a.conf could not be loaded",
			settings.getMessageCodes().getMessageReplace("0001", settings.getLogLocale(), true, "(%file%)", "a.conf"));
		// Several placeholders pair up by position with the replacement values.
		assertEquals("COMMONS-0012: 3 elements of X localized", settings.getMessageCodes().getMessageReplace(
			"COMMONS-0012", settings.getLogLocale(), true, new String[] {"(%count%)", "(%target%)"}, new String[] {"3", "X"}));
		assertEquals("Never", CommonsSettings.getUserText(NeverStrategy.class, "NEVER"));
		// The key of a user text is the class name and the text name joined by a colon.
		assertTrue(settings.getI18NTexts().contains("com.lf.commons.lang.strategy.NeverStrategy:NEVER"));
	}

	@Test
	void tablesAnswerLookups()
	{
		LanguageCodes languages = new LanguageCodes();
		assertEquals("en", languages.get639_1By639_2("eng"));
		assertArrayEquals(new String[] {"deu"}, languages.get639_2By639_1("de"));
		assertEquals("United States", new CountryCodes().cacheNameBy3166_1.get("US"));
		IANACharsets charsets = new IANACharsets();
		assertEquals("UTF-8", charsets.cacheMIMEByName.get("UTF-8"));
		assertTrue(java.util.Arrays.asList(charsets.cacheAliasesByName.get("ISO-8859-1")).contains("latin1"));
	}
}
