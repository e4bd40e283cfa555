// Stand-in for the Facebook SDK (a sign-in and social service not had here): keeps one callback a request code
// and turns an activity result into it: an "error" extra is an error, RESULT_OK a success with
// what the answer carries, anything else a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub tells results apart only by the "error" extra and the result code, not by the SDK's
 * own parsing; a null intent counts as an empty answer, so RESULT_OK without data still calls
 * onSuccess.
 */
public class CallbackManagerImpl implements CallbackManager {
    public enum RequestCodeOffset {
        Login(0), Share(1), Message(2), GameRequest(4), AppInvite(7);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return FacebookSdk.getCallbackRequestCodeOffset() + offset;
        }
    }

    public interface ResultReader<RESULT> {
        RESULT read(Bundle answer);
    }

    private final Map<Integer, Registration<?>> callbacks = new HashMap<>();

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
        callbacks.put(requestCode, new Registration<>(callback, reader));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = callbacks.get(requestCode);
        if (registration == null) {
            return false;
        }
        Bundle answer = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        registration.deliver(resultCode, answer);
        return true;
    }

    private static final class Registration<RESULT> {
        private final FacebookCallback<RESULT> callback;
        private final ResultReader<RESULT> reader;

        Registration(FacebookCallback<RESULT> callback, ResultReader<RESULT> reader) {
            this.callback = callback;
            this.reader = reader;
        }

        void deliver(int resultCode, Bundle answer) {
            if (answer.containsKey("error")) {
                callback.onError(new FacebookException(answer.getString("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(reader.read(answer));
            } else {
                callback.onCancel();
            }
        }
    }
}
