package com.sponsorpay.mediation.unityads;

/**
 * This permission name is identical to the one in com.brirorio.te3n.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brirorio.te3n.permission.C2D_MESSAGE";
    }
}
