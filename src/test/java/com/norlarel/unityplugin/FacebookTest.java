/*
 * Drives FacebookManager through a whole session against the game activity: sign-in, sharing,
 * requests, a graph call, an app event and sign-out. answer() replies to each dialog by feeding a
 * result back into the activity. Each outcome is checked, in order, as a string sent to the "FB"
 * callback object and read through unity().
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

public class FacebookTest extends PluginTest {
    private NorlarelGameMainActivity activity;

    /** The Facebook app answers the request that the plug-in started, through the game activity. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the oldest activity started for a result and hands it the result, so each call
        // must follow exactly one plug-in request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /**
     * Reads alternating key and value arguments; an odd count throws on the missing value.
     */
    private static HashMap<String, String> map(String... entries) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put(entries[i], entries[i + 1]);
        }
        return map;
    }

    @Test
    public void facebookSignsInSharesRequestsAsksTheGraphAndLogsEvents() throws Exception {
        activity = startGame(new Intent(Intent.ACTION_MAIN));
        // The comma-separated permissions reach the login intent as a list, as the checks after
        // sign-in show.
        FacebookManager.InitFacebook(activity, "1234", "public_profile,email");
        FacebookManager.SetFacebookCallback("FB");
        // Before sign-in, unset values read as empty strings.
        assertEquals("", FacebookManager.GetFaceBookValue("token"));

        // sign-in
        FacebookManager.FacebookLogin();
        Intent login = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1").putExtra("user_id", "42"));
        assertEquals("1234", login.getStringExtra("app_id"));
        assertEquals("[public_profile, email]", login.getStringArrayListExtra("permissions").toString());
        assertEquals("FB OnLoginSuccess 42", unity().get(0));
        assertEquals("tok-1", FacebookManager.GetFaceBookValue("token"));
        assertEquals("42", FacebookManager.GetFaceBookValue("userid"));
        assertEquals("", FacebookManager.GetFaceBookValue("name"));

        // sharing
        FacebookManager.Share(map("title", "Win", "content", "I won", "url", "http://example.com/win"));
        Intent share = answer(Activity.RESULT_CANCELED, null);
        assertEquals("http://example.com/win", share.getStringExtra("link"));
        assertEquals("FB OnShareFailed cancel", unity().get(1));
        FacebookManager.FacebookLike("Win", "I won", "http://example.com/win");
        answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p7"));
        assertEquals("FB OnLikeSuccess p7", unity().get(2));
        FacebookManager.SendToMessage(map("title", "Win", "content", "I won", "url", "http://example.com/win"));
        // An error extra wins over RESULT_OK, so the send is reported as failed with the error
        // text.
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "no messenger"));
        assertEquals("FB OnSendToMessageFailed no messenger", unity().get(3));

        // requests
        FacebookManager.SendGameRequest(map("message", "Join me", "to", "77", "title", "Help", "data", "gift"));
        Intent request = answer(Activity.RESULT_OK, new Intent().putExtra("request", "r9"));
        assertEquals("Join me", request.getStringExtra("message"));
        assertEquals("FB OnGameRequestSuccess r9", unity().get(4));
        FacebookManager.InviteFriendsWithPromotionDetails("http://example.com/app", "http://example.com/p.png", "Bonus", "B1");
        Intent invite = answer(Activity.RESULT_OK, new Intent());
        assertEquals("B1", invite.getStringExtra("promo_code"));
        // The answer has no extras, so the success message carries an empty argument.
        assertEquals("FB OnInviteSuccess ", unity().get(5));
        FacebookManager.AskHelp("http://example.com/app", "http://example.com/p.png");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("FB OnAskHelpFailed cancel", unity().get(6));

        // graph request
        FacebookManager.SendGraphRequest("GET", "me/friends", map("fields", "id"));
        // Graph results arrive through the main looper, so it is run before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity().get(7).startsWith("FB OnGraphRequestSuccess "));
        JSONObject graph = new JSONObject(unity().get(7).substring("FB OnGraphRequestSuccess ".length()));
        assertEquals("me/friends", graph.getString("path"));
        assertEquals("id", graph.getJSONObject("parameters").getString("fields"));

        // app events
        FacebookManager.LogEvent(map("name", "level_up", "level", "3"));
        // The "name" entry becomes the event name and the remaining entries form its Bundle.
        assertEquals("level_up Bundle[{level=3}]", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);

        FacebookManager.FacebookLogout();
        assertEquals("", FacebookManager.GetFaceBookValue("token"));
        // After logout the same kind of call fails with "no access token".
        FacebookManager.SendGraphRequest("GET", "me", map());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FB OnGraphRequestFailed no access token", unity().get(8));
    }
}
