/*
 * Declares the app's C2D_MESSAGE permission string for the chatservice package.
 */
package net.cs30.elva.chatservice;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mobile.battleground.permission.C2D_MESSAGE";
    }
}
