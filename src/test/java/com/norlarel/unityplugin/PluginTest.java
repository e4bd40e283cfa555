package com.norlarel.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and reads what Unity receives from the UnityPlayer stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    protected ActivityController<NorlarelLuncherActivity> launcher;
    protected ActivityController<NorlarelGameMainActivity> game;

    protected NorlarelGameMainActivity startGame(Intent launch) {
        launcher = Robolectric.buildActivity(NorlarelLuncherActivity.class, launch).setup();
        game = Robolectric.buildActivity(NorlarelGameMainActivity.class, nextStarted(launcher.get())).setup();
        while (shadowOf(game.get()).getNextStartedActivity() != null
                || shadowOf(game.get()).getNextStartedActivityForResult() != null) {
            // what the launch itself started is not asked of the tests
        }
        return game.get();
    }

    protected static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static List<String> unity() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs what the main looper holds, then waits until each background looper has run what it holds. */
    protected static void idleLoopers() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets the main looper and background threads run until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idleLoopers();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; Unity got " + unity());
        }
    }

    protected static void waitForUnity(String line) throws InterruptedException {
        waitFor(() -> unity().contains(line));
    }
}
