/*
 * Declares the same C2D_MESSAGE permission string under the resources package.
 */
package com.mobile.battleground.resources;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mobile.battleground.permission.C2D_MESSAGE";
    }
}
