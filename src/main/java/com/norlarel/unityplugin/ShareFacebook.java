/*
 * Wraps the Facebook SDK for the Unity plug-in: login, share and message dialogs, game requests,
 * app invites, Graph API calls and event logging. One CallbackManager from the constructor is
 * registered with the login manager and with every dialog, so results arrive only when the host
 * activity forwards its results into onActivityResult. The UnityCallback classes turn those
 * results into UnitySendMessage calls on the stored game object name, while Graph requests report
 * through their own callback. configDeveloperInfo has to run before login, since it sets the
 * permission list.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Does the Facebook work that FacebookManager forwards. Each result goes to the Unity game object
 * set by setGameObjectName as On<Action>Success or On<Action>Failed; a cancel fails with "cancel".
 */
public class ShareFacebook
{
    private Activity mActivity = null;
    private String mGameObjectName = "";
    /**
     * Null until configDeveloperInfo runs.
     */
    private List<String> mPermissions = null;
    private CallbackManager mCallbackManager = null;

    public ShareFacebook(Activity activity)
    {
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
        // Login registers once, here; a successful login sends the user id.
        LoginManager.getInstance().registerCallback(mCallbackManager, new UnityCallback<LoginResult>("Login")
        {
            @Override
            String getText(LoginResult result)
            {
                return result.getAccessToken().getUserId();
            }
        });
    }

    /**
     * permission is a comma-separated list of the read permissions that login asks for.
     */
    public void configDeveloperInfo(String appID, String permission)
    {
        FacebookSdk.setApplicationId(appID);
        // The parts are not trimmed, so "email, user_friends" yields " user_friends" with a
        // leading space.
        mPermissions = Arrays.asList(permission.split(","));
    }

    public void setGameObjectName(String name)
    {
        mGameObjectName = name;
    }

    /**
     * "token" and "userid" give the signed-in user's values; any other key, or nobody signed in,
     * gives "".
     */
    public String getValue(String key)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null)
            return "";
        if ("token".equals(key))
            return token.getToken();
        if ("userid".equals(key))
            return token.getUserId();
        return "";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Must be called from the activity's onActivityResult, or no login, share, request or
        // invite callback fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login()
    {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mPermissions);
    }

    public void logout()
    {
        LoginManager.getInstance().logOut();
    }

    public void Like(String title, String content, String url)
    {
        // Like and share show the same link dialog and differ only in argument form and in the
        // Unity method names, OnLike… versus OnShare….
        ShareDialog dialog = new ShareDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new ShareCallback("Like"));
        dialog.show(linkContent(title, content, url));
    }

    public void share(HashMap<String, String> metaData)
    {
        ShareDialog dialog = new ShareDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new ShareCallback("Share"));
        dialog.show(linkContent(metaData.get("title"), metaData.get("content"), metaData.get("url")));
    }

    public void SendToMessage(HashMap<String, String> metaData)
    {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new ShareCallback("SendToMessage"));
        dialog.show(linkContent(metaData.get("title"), metaData.get("content"), metaData.get("url")));
    }

    public void sendGameRequest(JSONObject json)
    {
        // optString gives "" for any key the JSON lacks, so missing fields become empty strings
        // rather than errors.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(json.optString("message"))
                .setTo(json.optString("to"))
                .setTitle(json.optString("title"))
                .setData(json.optString("data"))
                .build();
        GameRequestDialog dialog = new GameRequestDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new UnityCallback<GameRequestDialog.Result>("GameRequest")
        {
            @Override
            String getText(GameRequestDialog.Result result)
            {
                return result.getRequestId();
            }
        });
        dialog.show(content);
    }

    public void Invite(String link, String picture)
    {
        // Invite and AskHelp build the same invite and differ only in the action named in the
        // Unity messages; the success text is always empty.
        invite("Invite", new AppInviteContent.Builder().setApplinkUrl(link).setPreviewImageUrl(picture));
    }

    public void Invite(String link, String picture, String promotionText, String promotionCode)
    {
        invite("Invite", new AppInviteContent.Builder().setApplinkUrl(link).setPreviewImageUrl(picture)
                .setPromotionDetails(promotionText, promotionCode));
    }

    public void AskHelp(String link, String picture)
    {
        invite("AskHelp", new AppInviteContent.Builder().setApplinkUrl(link).setPreviewImageUrl(picture));
    }

    public void doGraphRequest(String httpMethod, String graphPath, HashMap<String, String> params)
    {
        // httpMethod must be the exact name of an HttpMethod constant, such as GET or POST, or
        // valueOf throws before any request is made. The request runs asynchronously and reports
        // the error message on failure and the response JSON on success.
        new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, toBundle(params), HttpMethod.valueOf(httpMethod),
                new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        if (response.getError() != null)
                            send("OnGraphRequestFailed", response.getError().getErrorMessage());
                        else
                            send("OnGraphRequestSuccess", response.getJSONObject().toString());
                    }
                }).executeAsync();
    }

    /**
     * The map's "name" names the event; the other entries are its parameters.
     */
    public void logEvent(HashMap<String, String> metaData)
    {
        // Works on a copy so removing name leaves the caller's map unchanged; every remaining
        // entry is logged as a string parameter.
        HashMap<String, String> params = new HashMap<String, String>(metaData);
        String name = params.remove("name");
        AppEventsLogger.newLogger(mActivity).logEvent(name, toBundle(params));
    }

    private void invite(String action, AppInviteContent.Builder builder)
    {
        AppInviteDialog dialog = new AppInviteDialog(mActivity);
        dialog.registerCallback(mCallbackManager, new UnityCallback<AppInviteDialog.Result>(action)
        {
            @Override
            String getText(AppInviteDialog.Result result)
            {
                return "";
            }
        });
        dialog.show(builder.build());
    }

    private static ShareLinkContent linkContent(String title, String content, String url)
    {
        // url must not be null, since Uri.parse rejects null.
        return new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(content)
                .setContentUrl(Uri.parse(url))
                .build();
    }

    private static Bundle toBundle(HashMap<String, String> map)
    {
        // Every value is stored as a string, so numbers in the map reach the SDK as text.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private void send(String method, String text)
    {
        UnityPlayer.UnitySendMessage(mGameObjectName, method, text);
    }

    private abstract class UnityCallback<T> implements FacebookCallback<T>
    {
        private final String mAction;

        UnityCallback(String action)
        {
            mAction = action;
        }

        abstract String getText(T result);

        @Override
        public void onSuccess(T result)
        {
            // For the action Share this sends OnShareSuccess; cancel and error send OnShareFailed.
            send("On" + mAction + "Success", getText(result));
        }

        @Override
        public void onCancel()
        {
            send("On" + mAction + "Failed", "cancel");
        }

        @Override
        public void onError(FacebookException error)
        {
            send("On" + mAction + "Failed", error.getMessage());
        }
    }

    private class ShareCallback extends UnityCallback<Sharer.Result>
    {
        ShareCallback(String action)
        {
            super(action);
        }

        @Override
        String getText(Sharer.Result result)
        {
            // Share and message dialog results report the post id.
            return result.getPostId();
        }
    }
}
