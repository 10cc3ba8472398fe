/*
 * Holds the cloud-to-device message permission name as a compile-time string constant.
 */
package com.valroto.photo_picker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velbelix.pixelblockeditor.permission.C2D_MESSAGE";
    }
}
