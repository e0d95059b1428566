/*
 * Holds one permission name string as a compile-time constant.
 */
package com.brirorio.te3n;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brirorio.te3n.permission.C2D_MESSAGE";
    }
}
