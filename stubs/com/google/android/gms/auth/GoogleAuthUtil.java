// Stand-in for Google Play services (a sign-in and game service not had here): the auth token of an
// account, taken from AccountManager. Blocks, so it is not for the main thread.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws Exception {
        return AccountManager.get(context).blockingGetAuthToken(new Account(accountName, GoogleApiClient.ACCOUNT_TYPE), scope, true);
    }
}
