/*
 * Checks how the launcher and game activities start, hand off, exit and restart, and how they
 * react to deep links and the back key, using the launcher and game controllers from PluginTest.
 * The activities talk by intents that carry an integer under Utile.ACTIVITY_TAG. Each test reads
 * what was started with nextStarted and delivers it with newIntent. Delayed work is released by
 * idling the main looper, for a set time where timing matters.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.time.Duration;

public class LaunchTest extends PluginTest {

    /**
     * Builds a main intent carrying the given tag.
     */
    private static Intent tagged(int tag) {
        return new Intent(Intent.ACTION_MAIN).putExtra(Utile.ACTIVITY_TAG, tag);
    }

    @Test
    public void launchShowsTheLayoutAndStartsTheGameFullScreenWithTheScreenOn() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = launcher.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(400, activity.getIntent().getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (ui & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // The wake lock is held while the game runs, released on pause and held again on resume.
        assertTrue(NorlarelGameMainActivity.isWakeLock && NorlarelGameMainActivity.mWakeLock.isHeld());
        game.pause();
        assertFalse(NorlarelGameMainActivity.isWakeLock);
        game.resume();
        assertTrue(NorlarelGameMainActivity.mWakeLock.isHeld());
        game.pause().stop().destroy();
    }

    @Test
    public void launchWithTheKillTagFinishesTheLauncher() {
        NorlarelLuncherActivity activity = Robolectric.buildActivity(NorlarelLuncherActivity.class, tagged(600)).setup().get();
        assertTrue(activity.isFinishing());
        // The launcher finishes during setup and starts no game.
        assertNull(nextStarted(activity));
    }

    @Test
    public void deepLinkReachesTheGameActivity() {
        String link = "com.mobile.battleground://room?id=7";
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, NorlarelLuncherActivity.GetDeepLinkUrl());
        assertEquals(link, NorlarelGameMainActivity.GetDeepLinkUrl());
        // getDeepLinkURI hands the link out once and then returns an empty string, while
        // GetDeepLinkUrl keeps it.
        assertEquals(link, NorlarelGameMainActivity.getDeepLinkURI());
        assertEquals("", NorlarelGameMainActivity.getDeepLinkURI());

        // A new intent with the deep link extra replaces the stored link.
        game.newIntent(new Intent().putExtra(Utile.DEEP_LINK_TAG, "com.mobile.battleground://shop"));
        assertEquals("com.mobile.battleground://shop", NorlarelGameMainActivity.GetDeepLinkUrl());
    }

    @Test
    public void exitKillsBothActivitiesAndARelaunchWithinASecondIsRefused() throws Exception {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        AndroidUtile.ExitGame(activity);
        // ExitGame starts the launcher intent first and the game intent second, so they are read
        // in that order.
        Intent toLauncher = nextStarted(activity);
        Intent toGame = nextStarted(activity);
        assertEquals(NorlarelGameMainActivity.class.getName(), toGame.getComponent().getClassName());
        assertEquals(6000, toGame.getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertEquals(NorlarelLuncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        assertEquals(600, toLauncher.getIntExtra(Utile.ACTIVITY_TAG, 0));
        game.newIntent(toGame);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        launcher.newIntent(toLauncher);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.get().isFinishing());

        // Within a second of exiting, a restart is refused and a fresh game activity finishes
        // during setup; after 1001 ms a restart is allowed.
        assertFalse(AndroidUtile.canRestart(activity));
        assertTrue(Robolectric.buildActivity(NorlarelGameMainActivity.class).setup().get().isFinishing());
        Thread.sleep(1001);
        assertTrue(AndroidUtile.canRestart(activity));
    }

    @Test
    public void closeTimeIsEightBigEndianBytesAndRestartWaitsMoreThanOneSecond() throws Exception {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        // 258 is 0x0102, so the eight big-endian bytes end in 1, 2. The read count of 8 and the
        // ninth slot staying 0 show that exactly eight bytes were written.
        Utile.setCloseTime(activity, 258, "t.dat");
        byte[] bytes = new byte[9];
        try (FileInputStream in = activity.openFileInput("t.dat")) {
            assertEquals(8, in.read(bytes));
        }
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2, 0}, bytes);
        assertEquals(258, Utile.getCloseTime(activity, "t.dat"));
        // A missing file reads as close time 0.
        assertEquals(0, Utile.getCloseTime(activity, "missing.dat"));

        long now = System.currentTimeMillis();
        // canRestart reads this file: 900 ms ago is too recent, while 1100 ms ago is long enough.
        Utile.setCloseTime(activity, now - 900, "tmpCloseTime.dat");
        assertFalse(AndroidUtile.canRestart(activity));
        Utile.setCloseTime(activity, now - 1100, "tmpCloseTime.dat");
        assertTrue(AndroidUtile.canRestart(activity));
    }

    @Test
    public void restartKillsTheGameAndTheLauncherStartsANewOne() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        AndroidUtile.ReStart(activity, 5);
        Intent restart = nextStarted(activity);
        assertEquals(3000, restart.getIntExtra(Utile.ACTIVITY_TAG, 0));
        game.newIntent(restart);
        // The tag is cleared once handled, so reading it again gives -1.
        assertEquals(-1, Utile.GetBuddleTag(activity)); // the restart is not seen again
        // Within 10 ms the game finishes and sends a new intent to the launcher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(activity.isFinishing());
        Intent destroyed = nextStarted(activity);
        assertEquals(NorlarelLuncherActivity.class.getName(), destroyed.getComponent().getClassName());
        assertEquals(2000, destroyed.getIntExtra(Utile.ACTIVITY_TAG, 0));

        launcher.newIntent(destroyed);
        Intent again = nextStarted(launcher.get());
        assertEquals(NorlarelGameMainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(400, again.getIntExtra(Utile.ACTIVITY_TAG, 0));

        // Regaining focus starts the game again after a delay: nothing has started at 499 ms, and
        // the start comes at 500 ms.
        launcher.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(nextStarted(launcher.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(400, nextStarted(launcher.get()).getIntExtra(Utile.ACTIVITY_TAG, 0));
    }

    @Test
    public void launcherActsOnlyOnItsOwnTags() {
        startGame(new Intent(Intent.ACTION_MAIN));
        // The launcher ignores 3000 and 30100 but answers 30003 by starting tag 700; the game does
        // not finish on 600.
        launcher.newIntent(tagged(3000));
        assertNull(nextStarted(launcher.get()));
        launcher.newIntent(tagged(30003));
        assertEquals(700, nextStarted(launcher.get()).getIntExtra(Utile.ACTIVITY_TAG, 0));
        launcher.newIntent(tagged(30100));
        assertNull(nextStarted(launcher.get()));
        game.newIntent(tagged(600));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is labelled "No" and only dismisses the dialog; pressing back while
        // the dialog shows reuses it.
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        activity.onBackPressed();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // After a dismissal or a cancel, the next back press builds a new dialog.
        assertNotSame(dialog, second);
        second.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(second, third);
        assertEquals("Yes", third.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        SecurityManager before = System.getSecurityManager();
        // The replacement allows every permission check but turns System.exit into a
        // SecurityException carrying the status. This lets the test survive the Yes button and
        // check for status 0; the old manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            third.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("yes must exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Right after quitting through Yes, a restart is refused.
        assertFalse(AndroidUtile.canRestart(activity));
    }
}
