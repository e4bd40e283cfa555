// Stand-in for Google Play services (a sign-in and game service not had here): the device's Google
// sign-in through AccountManager. connect() succeeds, on the main thread, with the first account
// of type com.google, and otherwise fails with SIGN_IN_REQUIRED, resolved by the account chooser.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Unlike Play services, this stub's build() needs no API added, and connect() just takes the first
 * com.google account and reports on the main thread; disconnect() only forgets that account.
 */
public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private Account account;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        final Account[] accounts = AccountManager.get(builder.context).getAccountsByType(ACCOUNT_TYPE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accounts.length > 0) {
                    account = accounts[0];
                    builder.callbacks.onConnected(null);
                } else {
                    builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null)));
                }
            }
        });
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }
}
