/*
 * Holds the app's messaging permission name as a shared string constant.
 */
package com.jalsavan;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.jalsavan.permission.C2D_MESSAGE";
	}
}
