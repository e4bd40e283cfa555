// Stand-in for the Facebook SDK (a sign-in and social service not had here): the result callback of a login,
// a dialog or a request.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
