package com.norbetor.am_LoveP;

/** Permissions used by this application. */
public final class Manifest {
    /**
     * Holds the Android permission names this application declares; only vibration is listed.
     */
    public static final class permission {
        public static final String VIBRATE =
                "android.permission.VIBRATE";
    }
}
