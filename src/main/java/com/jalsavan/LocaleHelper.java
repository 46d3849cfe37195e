package com.jalsavan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Applies the app's language to a context's resources (the Application at start, App.onCreate).
 */
public class LocaleHelper {

	/**
	 * @param context the context whose resources take the language
	 * @param language e.g. "en", "de", "el", "ru"; null, "" or "empty" changes nothing
	 * @return context
	 */
	@SuppressWarnings("deprecation")
	public static Context setLocale(Context context, String language) {
		if (language == null || language.isEmpty() || language.equals("empty")) return context;

		Locale locale = new Locale(language);
		Locale.setDefault(locale);

		Resources res = context.getResources();
		Configuration configuration = new Configuration(res.getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = new LocaleList(locale);
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);
		} else {
			configuration.locale = locale;
		}
		res.updateConfiguration(configuration, res.getDisplayMetrics());
		return context;
	}
}
