/*
 * Keeps translated string tables per locale in a static map, filled from JSON streams or objects,
 * and resolves tokens against the current locale. Lookup falls back first to the "en" table and
 * then to the token itself. setLocale and setSystemLocale must both have been called before
 * translate, which throws otherwise. setLocale also derives the right-to-left flags and notifies
 * observers. format builds on translate to fill {n} placeholders, several helpers inspect the
 * system locale code, and toLocaleCode turns a java Locale into the codes used as keys here.
 */
package app.i18n;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.Task2;
import app.json.JsonUtil;
import app.signal.Signal;

/**
 * Provides functionality for internalization
 * 
 */
public class LocaleManager {
	public static Signal observers = new Signal();
	public static Task2 listener;
	/**
	 * Outer key is a locale code as passed to addLocale; inner map goes from token to translation
	 * and holds only the values that were JSON strings.
	 */
	private static HashMap<String, Map<String, String>> stringsByLocale = new HashMap<String, Map<String, String>>(); // secondary key - string token
	private static String systemLocale = null;
	private static String locale = null;
	/**
	 * Becomes true on the first setLocale call; nothing in this class clears it.
	 */
	private static boolean localeSet;
	public static boolean rtl = false;
	/**
		rtlLayout handles the layout for rtl languages (mirrored left/right). At the moment it will be true for ar and fa.
	*/
	 
	public static boolean rtlLayout = false;

	/**
	 * Resolves in three steps: the current locale's table, then the "en" table, then the key
	 * itself. An empty translation counts as missing. For example, "Done" with no entry in either
	 * table returns "Done".
	 */
	public static String translate(String key)
	{
		if (locale == null) {
			throw new IllegalStateException("ourLocale is null");
		}
		if (systemLocale == null) {
			throw new IllegalStateException("ourSystemLocale is null");
		}
		String s = lookup(key);
		if (TextUtils.isEmpty(s)) {
			Map<String, String> defaultLocaleMap = stringsByLocale.get("en");
			if (defaultLocaleMap != null) {
				s = defaultLocaleMap.get(key);
			}
		}
		if (TextUtils.isEmpty(s)) {
			s = key;
		}
		return s;
	}

	public static String getLocale() {
		return locale;
	}

	public static String lookup(String key) {
		Map<String, String> map = stringsByLocale.get(locale);
		if(map != null)
		{
			return map.get(key);
		}
		return null;
	}

	public static void setLocale(String locale) {
		AppConfig.logInfo("RSLocale", "setLocale: %s", locale);
		LocaleManager.locale = locale;
		localeSet = true;
		// languageOf reduces "ar-EG" to "ar", so any Arabic or Persian region variant turns both
		// flags on.
		boolean isRtl = Utils.equalsNullSafe(languageOf(locale),"ar") || Utils.equalsNullSafe(languageOf(locale),"fa");
		rtlLayout = isRtl;
		rtl = isRtl;
		// Observers run only after locale and both RTL flags are updated, so listeners see the new
		// state.
		observers.dispatch(null);
	}

	public static void setSystemLocale(String locale) {
		LocaleManager.systemLocale = locale;
	}

	public static boolean isFinnish() {
		String lang = languageOf(getSystemLocale());
		if (lang == null) {
			return false;
		}
		// Lowercasing accepts system codes such as "FI-fi" as Finnish.
		lang = lang.toLowerCase(Locale.getDefault());
		return "fi".equals(lang);
	}

	public static boolean isLocaleSet() {
		return localeSet;
	}

	public static boolean isBritish() {
		String locale = getSystemLocale();
		// Only these exact codes match; plain "en" or a lowercase region does not.
		return "en-UK".equals(locale) || "en-GB".equals(locale);
	}

	public static boolean isUS() {
		String locale = getSystemLocale();
		return "en-US".equals(locale);
	}

	/**
	 * Takes the first two characters only when a dash sits at index 2. "en-US" gives "en",
	 * "es-419" gives "es", while "chs" or "fil-PH" come back whole. Null and empty input are
	 * returned as is.
	 */
	public static String languageOf(String locale) {
		if (locale == null || locale.equals("")) return locale;
		// we expect locale to be of form [lc]-[CC], so language is two first characters
		if (locale.indexOf("-") == 2) {
			return locale.substring(0, 2);
		}
		return locale;
	}

	public static boolean isCyrillic() {
		String language = languageOf(getSystemLocale());
		if (language == null) {
			return false;
		}
		language = language.toLowerCase(Locale.getDefault());
		return "ru".equals(language) || "uk".equals(language);
	}

	public static String getOptionsLabel() {
		// translate returns the key itself when no table has it, so an untranslated "Options" is
		// shown as "Settings" instead.
		String s = translate("Options");
		if("Options".equals(s)) {
			s = "Settings";
		}
		return s;
	}

	public static String getSystemLocale() {
		return systemLocale;
	}



	// Translates the token and replaces {n} placeholders with the matching arguments
	public static String format(String token, String... arguments) {
		String base = LocaleManager.translate(token);
		StringBuilder sb = new StringBuilder();
		int l = base.length();
		boolean isPattern = false;
		String digits = "";
		int n = l;
		// Scans one character at a time. A "{" starts collecting digits and "}" ends the run. "{0}
		// of {1}" with arguments "3","5" gives "3 of 5". An index outside the arguments, or "{}",
		// is dropped with a logged warning.
		for(int i = 0; i < n; i++) {
			String c = base.substring(i, i+1);
			int digit = -1;
			try {
				digit = Integer.parseInt(c);
			} catch(NumberFormatException e) {
				// ok we will be parsing digits and does not expect them all the time
			}
			if(isPattern) {
				if (digit != -1) {
					digits += digit;
					continue;
				} else {
					if ("}".equals(c)) {
						int index = -1;
						try {
							index = Integer.parseInt(digits);
						} catch (NumberFormatException e) {
							// ok we will be parsing digits and does not expect them all the time
						}
						if (index >= 0 && index + 1 <= arguments.length) {
							sb.append(arguments[index]);
						} else {
							AppConfig.logWarning("Unexpected index value, index=" + index + ", arguments.length=" + arguments.length + ", key=" + token);
						}
						digits = "";
						isPattern = false;
						continue;
					}
				}
			}
			if("{".equals(c)) {
				isPattern = true;
			} else {
				sb.append(c);
				// Any other character inside a pattern cancels it and the opening brace is lost,
				// so "{x}" comes out as "x}".
				isPattern = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Failures to read or parse are only printed, and no table is stored. An empty stream also
	 * yields null from readObject and ends with the warning.
	 */
	public static void loadLocale(InputStream stream, String locale) {
		JSONObject master = null;
		try {
			master = JsonUtil.readObject(stream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			master = null;
			e.printStackTrace();
		}
		if(master == null) {
			AppConfig.logWarning("locale was not found, locale=" + locale);
			return;
		}
		try {
			LocaleManager.addLocale(locale, master);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any table already stored under the same locale code rather than merging into it.
	 */
	public static void addLocale(String locale, JSONObject master) throws JSONException {
		Map<String, String> map = parseStrings(master);
		stringsByLocale.put(locale, map);
	}

	private static Map<String, String> parseStrings(JSONObject master) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> iterator = master.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Object value = master.get(key);
			// Nested objects, arrays, numbers and booleans are skipped, so only string values
			// become translations.
			if (!(value instanceof String)) {
				continue;
			}
			map.put(key, (String) value);
		}
		return map;
	}

	/**
	 * English returns "Done" directly. Other languages use their translation of "Done" if one
	 * exists, otherwise the translation of "Finish", which may itself fall back to "Finish".
	 */
	public static String getDoneLabel() {
		if("en".equals(LocaleManager.languageOf(LocaleManager.getLocale()))) {
			return "Done";
		}
		String s = LocaleManager.translate("Done");
		if(!Utils.equalsNullSafe(s, "Done")) {
			return s;
		}
		return LocaleManager.translate("Finish");
	}

	public static String toLocaleCode(Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// A locale without a country returns before the remapping below, so a bare "zh" stays
		// "zh". For example, Locale("zh","TW") yields "zh-TW" and then "cht".
		if(country == null || Utils.equalsNullSafe(country, "")) {
			//if no country present, return without country
			return language;
		}else{
			language = language + "-" + country;
		}
	/* string codes to be returned for simplified chinese (chs) and traditional chinese (cht).
	   Android returns zh-CN for simplified chinese and zh-HK or zh-TW for traditional chinese.*/
		if("zh-CN".equals(language)){
			language = "chs";
		}
		if("zh-HK".equals(language))	{
			language = "cht";
		}
		if("zh-TW".equals(language))	{
			language = "cht";
		}
	/*	Android returns nb-NO for norwegian.*/
		if("nb-NO".equals(language))	{
			language = "no-NO";
		}
	/*	Android returns in-ID for indonesian.*/
		if("in-ID".equals(language))	{
			language = "id";
		}

		return language;

	}
}
