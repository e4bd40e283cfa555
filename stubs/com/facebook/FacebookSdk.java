// Stand-in for the Facebook SDK (a sign-in and social service not had here): the app id that
// ShareFacebook sets, and the SDK's callback request code offset.
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static int getCallbackRequestCodeOffset() {
        return 0xface;
    }
}
