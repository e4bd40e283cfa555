// Stand-in for the Facebook SDK (a sign-in and social service not had here): a dialog starts the Facebook app
// for result with an intent that names the dialog and carries its content.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareModel;

public abstract class FacebookDialogBase<CONTENT extends ShareModel, RESULT> {
    private final Activity activity;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, CallbackManagerImpl.RequestCodeOffset offset) {
        this.activity = activity;
        this.requestCode = offset.toRequestCode();
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, callback, new CallbackManagerImpl.ResultReader<RESULT>() {
            @Override
            public RESULT read(Bundle answer) {
                return readResult(answer);
            }
        });
    }

    public void show(CONTENT content) {
        Intent intent = new Intent("com.facebook." + getClass().getSimpleName());
        intent.putExtras(content.getBundle());
        activity.startActivityForResult(intent, requestCode);
    }

    protected abstract RESULT readResult(Bundle answer);
}
