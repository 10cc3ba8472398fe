package com.velbelix.pixelblockeditor;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name built on this app's own package name.
         */
        public static final String C2D_MESSAGE = "com.velbelix.pixelblockeditor.permission.C2D_MESSAGE";
    }
}
