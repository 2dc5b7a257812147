package com.lf.vfslib.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.commons.core.CommonsSettings;
import com.lf.commons.i18n.I18NUtils;
import com.lf.commons.i18n.Locale;
import com.lf.commons.web.msg.XMLMessage;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.s3.S3ClientWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The eng_US container of VFSLib: coded messages, user and English texts, locales and release notes.
 */
class VFSLibSettingsTest
{
	static final Locale ENG_US = new Locale("eng", "US");

	@Test
	void messagesAndTextsComeFromTheContainer()
	{
		assertEquals("VFSLIB-0006: VFSLib license key is invalid", VFSLibSettings.getUserMessage("VFSLIB-0006"));
		// The plain number 0026 gets the VFSLIB prefix.
		assertEquals("VFSLIB-0026: Internationalized release notes x could not be loaded",
			VFSLibSettings.getSharedInstance().getMessageCodes().getMessageReplace("0026", ENG_US, true, "(%file%)", "x"));
		// With no replacements the user text equals the default value declared on the class.
		assertEquals(I18NUtils.getLocalizationValue(S3ClientWrapper.class, "CONNECT_ERROR"),
			VFSLibSettings.getUserText(S3ClientWrapper.class, "CONNECT_ERROR"));
		// The replacement is taken literally: the backslashes and $1 are not read as regular
		// expression escapes or group references.
		assertEquals("Could not connect to Amazon S3 server at C:\\a\\$1", VFSLibSettings.getUserText(
			S3ClientWrapper.class, "CONNECT_ERROR", new String[] {"(%server%)"}, new String[] {"C:\\a\\$1"}));
		assertTrue(VFSLibSettings.getSharedInstance().getI18NTexts().contains("com.lf.vfslib.s3.S3ClientWrapper:CONNECT_ERROR"));
		// the annotation holds a backslash and an n, not a line break; the file must give the same
		String hint = I18NUtils.getLocalizationValue(VFSLib.class, "TRIAL_HINT_CLI_MULTI");
		assertTrue(hint.contains("\\n"));
		assertEquals(hint, VFSLibSettings.getEnglishText(VFSLib.class, "TRIAL_HINT_CLI_MULTI"));
		assertTrue(VFSLibSettings.getSharedInstance().getEnglishTexts().contains("com.lf.vfslib.VFSLib:TRIAL_HINT_CLI_MULTI"));
	}

	@Test
	void localesAndSynonyms()
	{
		VFSLibSettings settings = VFSLibSettings.getSharedInstance();
		Locale enUS = new Locale("en", "US");
		assertTrue(settings.getSupportedLocales(true).contains(ENG_US));
		assertTrue(settings.getSupportedLocales(true).contains(enUS));
		// en_US is listed only when synonyms are asked for.
		assertFalse(settings.getSupportedLocales(false).contains(enUS));
		// An unsupported locale is refused, not replaced by a default.
		assertThrows(IllegalArgumentException.class, () -> settings.setUserLocale(new Locale("deu", "DE")));
		// Setting the synonym stores the three-letter locale and also changes the shared commons
		// settings, which later tests see.
		settings.setUserLocale(enUS);
		assertEquals(ENG_US, settings.getUserLocale());
		assertEquals(ENG_US, CommonsSettings.getSharedInstance().getUserLocale());
	}

	@Test
	void releaseNotesAndVersionAreRead() throws Exception
	{
		VFSLibSettings settings = VFSLibSettings.getSharedInstance();
		// The parsed document is private, so reflection is the way to check the notes were read.
		Field document = XMLMessage.class.getDeclaredField("document");
		document.setAccessible(true);
		assertNotNull(document.get(settings.getReleaseNotes()));
		// The expected version follows the deploy properties, so it must change with each release.
		assertEquals("1.0.0", settings.getDeployProps().getVersion());
		assertNotNull(settings.getDeployProps().getDate());
		assertNotNull(settings.getDeployProps().getShopURL());
	}

	@Test
	void constructionPrintsNoStackTrace()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A failed load printing a stack trace would show up in this buffer; stderr is restored in
		// finally.
		System.setErr(new PrintStream(out, true));
		try {
			assertEquals(ENG_US, new CommonsSettings().getUserLocale());
			VFSLibSettings settings = new VFSLibSettings();
			assertEquals(ENG_US, settings.getUserLocale());
			assertFalse(settings.getI18NTexts().isEmpty());
		} finally {
			System.setErr(err);
		}
		assertEquals("", out.toString());
	}
}
