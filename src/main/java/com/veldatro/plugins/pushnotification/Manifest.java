/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.veldatro.plugins.pushnotification;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brirorio.te3n.permission.C2D_MESSAGE";
	}
}
