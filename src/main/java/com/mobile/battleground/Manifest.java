/*
 * Declares the permission name string for this app's C2D_MESSAGE permission.
 */
package com.mobile.battleground;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mobile.battleground.permission.C2D_MESSAGE";
    }
}
