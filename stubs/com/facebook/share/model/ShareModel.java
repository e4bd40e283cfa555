// Stand-in for the Facebook SDK (a sign-in and social service not had here): the content that a dialog hands to
// the Facebook app.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel {
    protected final Bundle bundle = new Bundle();

    public Bundle getBundle() {
        return bundle;
    }
}
