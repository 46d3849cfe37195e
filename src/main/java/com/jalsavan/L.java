/*
 * Static debug-logging and toast helpers; every method body is empty, so calls produce no output.
 */
package com.jalsavan;

import android.content.Context;

public class L {

	public static void debug(String message) {
	}
	
	public static void debug(String tag, String message) {
	}
	
	public static void toast(Context context, String message) {
	}
	
	private static String getMethod() {
		return "";
	}
}
