package com.lf.commons.i18n;

import java.util.Vector;

/**
 * A locale of an ISO 639 language code (two or three characters) and an optional ISO 3166
 * country code. Its text form <i>language_COUNTRY</i> (e.g. <i>eng_US</i>) names the folder of
 * a localization container.
 */
public class Locale
{
	/** The language code */
	protected String language;

	/** The country code, empty if none */
	protected String country;

	/**
	 * Create a new locale.
	 *
	 * @param language the ISO 639 language code
	 * @param country the ISO 3166 country code (may be empty)
	 */
	public Locale(String language, String country)
	{
		// An empty country means none; null is refused so toString can never fail.
		if (language == null || country == null) {
			throw new NullPointerException();
		}
		this.language = language;
		this.country = country;
	}

	/**
	 * Parses the text form <i>language_COUNTRY</i> or <i>language</i>.
	 *
	 * @param text the text form, e.g. <i>eng_US</i>
	 * @return the locale
	 * @throws IllegalArgumentException if the text is no locale
	 */
	public static Locale parseLocale(String text)
	{
		// Two or three lowercase letters, then optionally _ and two uppercase letters: eng and
		// eng_US pass, en_us and EN fail.
		if (text == null || !text.matches("[a-z]{2,3}(_[A-Z]{2})?")) {
			throw new IllegalArgumentException("Invalid locale " + text);
		}
		int pos = text.indexOf('_');
		return pos == -1 ? new Locale(text, "") : new Locale(text.substring(0, pos), text.substring(pos + 1));
	}

	/**
	 * Returns the locales naming the same language by its other ISO 639 codes.
	 *
	 * @see I18NUtils#getLocaleSynonyms(Locale)
	 */
	public static Vector<Locale> getLocaleSynonyms(Locale locale)
	{
		return I18NUtils.getLocaleSynonyms(locale);
	}

	/**
	 * @return the language code
	 */
	public String getLanguage()
	{
		return language;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and hash both use the text form, so locales with the same language and country
		// are equal.
		return (obj instanceof Locale) && toString().equals(obj.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * @return the text form <i>language_COUNTRY</i>, or <i>language</i> without a country
	 */
	@Override
	public String toString()
	{
		return country.isEmpty() ? language : language + '_' + country;
	}
}
