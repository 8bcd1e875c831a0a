/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.brivitor.piratesjourney;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brivitor.piratesjourney.permission.C2D_MESSAGE";
	}
}
