package com.jalsavan;

import android.content.Context;
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each loaded once.
 */
public class Fonts {

	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * @param context any context of the app
	 * @param assetPath e.g. "fonts/roboto_bold.ttf"
	 * @return the typeface, null if the asset is missing or not a font
	 */
	public static synchronized Typeface returnFont(Context context, String assetPath) {
		if (cache.containsKey(assetPath)) return cache.get(assetPath);

		Typeface typeface = null;
		try {
			InputStream in = context.getAssets().open(assetPath);
			in.close();
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
		} catch (Exception e) {
			L.debug("Fonts", "font not available: " + assetPath);
		}
		cache.put(assetPath, typeface);
		return typeface;
	}
}
