// Stand-in for the Facebook SDK (a sign-in and social service not had here): the share dialog; its answer
// carries the "post_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Share);
    }

    @Override
    protected Sharer.Result readResult(Bundle answer) {
        return new Sharer.Result(answer.getString("post_id"));
    }
}
