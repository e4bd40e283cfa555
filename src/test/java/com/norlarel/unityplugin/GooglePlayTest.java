/*
 * Runs SocialGooglePlay through a cancelled sign-in, a full sign-in, score and achievement calls,
 * sign-out and a light sign-in. Sign-in results come back through the activity's result path with
 * REQUEST_GOOGLE_PLAY_SERVICES. Background work is awaited with waitFor until the expected number
 * of Unity messages has arrived.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.UUID;

public class GooglePlayTest extends PluginTest {

    @Test
    public void playGamesSignsInWithTheChosenAccountAndKeepsScores() throws Exception {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        SocialGooglePlay.InitSocialGooglePlay(activity, "GP");
        // Before sign-in, score and leaderboard calls start no activity.
        SocialGooglePlay.SubmitScore("board", "10");
        SocialGooglePlay.ShowLeaderboard("board");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SocialGooglePlay.Login();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Utile.REQUEST_GOOGLE_PLAY_SERVICES, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is 0, which gives the trailing 0.
        assertEquals("GP OnSignInFailed sign in cancelled: 0", unity().get(0));

        SocialGooglePlay.Login();
        shadowOf(Looper.getMainLooper()).idle();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        // The account and its token for the games scope must exist before the chooser answers OK,
        // because the token lookup runs right after the reconnect.
        AccountManager.get(activity).setAuthToken(account, SocialGooglePlayHelper.TOKEN_SCOPE, "g-token");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> unity().size() == 5);
        // The expected player id is a name-based UUID of the account name.
        String player = UUID.nameUUIDFromBytes("player@example.com".getBytes()).toString();
        assertEquals(Arrays.asList("GP OnSetAccount " + player, "GP OnSetEmail player@example.com", "GP OnSetToken g-token",
                "GP OnSignInSucceeded "), unity().subList(1, 5));

        SocialGooglePlay.SubmitScore("board", "150");
        // A non-numeric score is ignored, so the leaderboard still shows 150.
        SocialGooglePlay.SubmitScore("board", "abc");
        SocialGooglePlay.ShowLeaderboard("board");
        assertEquals(150L, shadowOf(activity).getNextStartedActivity().getLongExtra("score", 0));
        SocialGooglePlay.UnlockAchievement("first_win");
        SocialGooglePlay.ShowAchievements();
        assertEquals(Arrays.asList("first_win"), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("unlocked"));

        SocialGooglePlay.Logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(staticLogin());
        SocialGooglePlay.LoginWithoutToken();
        waitFor(() -> unity().size() == 6);
        assertEquals("GP OnLightLoginSuccess ", unity().get(5));
        assertTrue(staticLogin());
    }

    private static boolean staticLogin() throws Exception {
        // Reads the private static instance by reflection to check its login flag directly.
        java.lang.reflect.Field field = SocialGooglePlay.class.getDeclaredField("staticSocialGooglePlay");
        field.setAccessible(true);
        return ((SocialGooglePlay) field.get(null)).__isLogin();
    }
}
