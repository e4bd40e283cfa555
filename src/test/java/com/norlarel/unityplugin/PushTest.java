/*
 * Tests local and remote pushes. Local pushes are driven by intents to the running launcher: tag
 * 30001 schedules one, 30002 removes one by name and 30003 removes them all. Their alarms are read
 * from ShadowAlarmManager and fired by hand, and runStartedService then runs the
 * PushNotifacationAlarmService started by the resulting broadcast. Remote pushes arrive as the
 * c2dm RECEIVE broadcast; each one is saved to shared preferences but is shown only while
 * setForeground(false) holds. setUp starts the game first, so sendLauncher has a launcher
 * controller to send to.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

public class PushTest extends PluginTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        startGame(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Replaces the whole process list with one entry for the package's ":UnityKillsMe" process,
     * whose importance decides in these tests whether a push is shown.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName() + ":UnityKillsMe";
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void sendLauncher(int tag, String name) {
        // PushDelay 60 is in seconds, as the 59-to-60-second check of the alarm shows.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Utile.ACTIVITY_TAG, tag).putExtra("PushName", name)
                .putExtra("PushTitle", "Energy").putExtra("PushBody", "Your energy is full").putExtra("PushDelay", 60);
        launcher.newIntent(intent);
        // Whatever the push tag, the launcher must go on to start the game with tag 700; reading
        // that intent also consumes it.
        assertEquals(700, nextStarted(launcher.get()).getIntExtra(Utile.ACTIVITY_TAG, 0));
    }

    /**
     * Delivers a broadcast's started service as Android would, waits until its worker thread has handled it, then
     * destroys the service, which has stopped itself, and waits until its worker thread has ended.
     */
    private List<Notification> runStartedService() throws InterruptedException {
        // Runs the receiver of the fired alarm or the sent broadcast, which is expected to start
        // the service read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        ServiceController<PushNotifacationAlarmService> service =
                Robolectric.buildService(PushNotifacationAlarmService.class, started).create().startCommand(0, 1);
        idleLoopers();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Waits until no "IntentService[" worker thread is left, so a later call never meets the
        // worker from this one.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("IntentService[")));
        // Returns every notification posted so far, not just this run's, which is why the second
        // local push counts 2.
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void localPushIsShownWhenItsAlarmComesDueAndATapReportsItsOwnName() throws Exception {
        sendLauncher(30001, "energy");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The window is (59000, 60000] ms, which allows for the time since scheduling: a 60 s
        // delay checked 3 ms later gives 59997.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay > 59000 && delay <= 60000);

        // In the background, the fired alarm must produce a notification.
        setForeground(false);
        alarms.fireAlarm(alarm);
        List<Notification> shown = runStartedService();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Energy", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your energy is full", shadowOf(notification).getContentText().toString());
        // getIdentifier returns 0 for an absent resource, so together with the next check this
        // proves a drawable named "not" exists and is used.
        assertEquals(context.getResources().getIdentifier("not", "drawable", context.getPackageName()), notification.icon);
        assertNotEquals(0, notification.icon);

        long shownAt = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > shownAt); // posts in one millisecond share an id
        sendLauncher(30001, "chest");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(2, runStartedService().size());

        // Tapping reports the tapped push's own name, "energy", even though "chest" was posted
        // later.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NorlarelLuncherActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(NorlarelLuncherActivity.class, open).setup();
        assertEquals("energy", PushNotifacationManager.getLaunchNotification());
    }

    @Test
    public void pushesAreReplacedByNameAndRemovedOneOrAll() throws Exception {
        // Scheduling "energy" twice replaces it, and "chest" adds a second alarm, so 2 alarms
        // remain.
        sendLauncher(30001, "energy");
        sendLauncher(30001, "energy");
        sendLauncher(30001, "chest");
        assertEquals(2, alarms.getScheduledAlarms().size());
        sendLauncher(30002, "energy");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Removing a name that has no alarm leaves the remaining one untouched.
        sendLauncher(30002, "unknown");
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A shown notification with id 1 checks that removing everything also clears
        // notifications, not only alarms.
        notifications.notify(1, new Notification());
        PushNotifacationManager.Instance().setLaunchNotification("");
        sendLauncher(30003, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void remotePushIsSavedAndShownOnlyInTheBackground() throws Exception {
        // The broadcast is targeted at the package and carries the payload as an "aps" JSON string
        // plus an "id" string.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("aps", "{\"title\":\"Event\",\"alert\":\"Double gold\"}").putExtra("id", "9");
        setForeground(true);
        context.sendBroadcast(gcm);
        // In the foreground, the service still runs but shows nothing; the payload is stored
        // instead, as the next lines check.
        assertTrue(runStartedService().isEmpty());
        JSONObject saved = new JSONObject(context.getSharedPreferences("remotenotifacation", Context.MODE_PRIVATE)
                .getString("remotenotifacation", ""));
        assertEquals("Double gold", saved.getJSONObject("aps").getString("alert"));
        assertEquals("9", saved.getString("id"));

        setForeground(false);
        context.sendBroadcast(gcm);
        List<Notification> shown = runStartedService();
        assertEquals(1, shown.size());
        assertEquals("Event", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Double gold", shadowOf(shown.get(0)).getContentText().toString());

        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("aps", "{\"title\":\"  \",\"alert\":\"x\"}"));
        // The total stays at 1, so a push whose title is only blanks adds no notification.
        assertEquals(1, runStartedService().size());
    }
}
