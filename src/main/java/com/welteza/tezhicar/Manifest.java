/*
 * Holds the Android permission name for writing system settings as a constant.
 */
package com.welteza.tezhicar;

public final class Manifest {
    public static final class permission {
        public static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";
    }
}
