package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGameActivity() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        NorlarelLuncherActivity launcher = Robolectric.buildActivity(NorlarelLuncherActivity.class, launch).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NorlarelGameMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(400, started.getIntExtra(Utile.ACTIVITY_TAG, 0));
        ActivityController<NorlarelGameMainActivity> game = Robolectric.buildActivity(NorlarelGameMainActivity.class, started).setup();
        assertTrue((game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(NorlarelGameMainActivity.isWakeLock);
        assertNotNull(launcher.findViewById(android.R.id.content));
        System.out.println("layout " + launcher.getResources().getIdentifier("layoutmain", "layout", launcher.getPackageName()));
    }
}
