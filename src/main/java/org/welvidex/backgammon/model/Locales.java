package org.welvidex.backgammon.model;

import java.util.Locale;

/**
 * Locale checks that choose the variant of a game that players of a country or language expect.
 */
public final class Locales {

	/**
	 * The languages getLanguage tells apart.
	 */
	public static final class Language {
		public static final int OTHER = 0;
		public static final int DUTCH = 1;
		public static final int FRENCH = 2;
	}

	private Locales() {
	}

	public static int getLanguage(Locale locale) {
		final String language = locale.getLanguage();
		if ("nl".equals(language))
			return Language.DUTCH;
		if ("fr".equals(language))
			return Language.FRENCH;
		return Language.OTHER;
	}

	public static boolean isCountry(Locale locale, String country) {
		return country.equalsIgnoreCase(locale.getCountry());
	}

	public static boolean matches(Locale locale, String... countries) {
		for (String country : countries)
			if (isCountry(locale, country))
				return true;
		return false;
	}
}
