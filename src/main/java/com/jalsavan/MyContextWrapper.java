package com.jalsavan;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps an activity's base context so that its resources use the app's language (attachBaseContext).
 */
public class MyContextWrapper extends ContextWrapper {

	public MyContextWrapper(Context base) {
		super(base);
	}

	/**
	 * @param context the base context
	 * @param newLocale the language to apply; null, "" or "empty" (LocalStorage's "not chosen") keeps the default
	 * @return a context whose resources use newLocale
	 */
	public static ContextWrapper wrap(Context context, Locale newLocale) {
		if (newLocale == null || newLocale.getLanguage().isEmpty() || newLocale.getLanguage().equals("empty"))
			return new MyContextWrapper(context);

		Resources res = context.getResources();
		Configuration configuration = new Configuration(res.getConfiguration());
		Locale.setDefault(newLocale);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = new LocaleList(newLocale);
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);
			context = context.createConfigurationContext(configuration);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(newLocale);
			context = context.createConfigurationContext(configuration);
		} else {
			configuration.locale = newLocale;
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}

		return new MyContextWrapper(context);
	}
}
