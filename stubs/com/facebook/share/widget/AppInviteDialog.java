// Stand-in for the Facebook SDK (a sign-in and social service not had here): the app invite dialog; its answer
// is handed on as it comes.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    public AppInviteDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.AppInvite);
    }

    @Override
    protected Result readResult(Bundle answer) {
        return new Result(answer);
    }
}
