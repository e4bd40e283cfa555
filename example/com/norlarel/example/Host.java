/*
 * Drives the app's code under Robolectric as a scripted device. main runs the single JUnit test,
 * run, which fakes device facts (storage, memory, Play services, device id), launches the app and
 * then applies one standard-input command per line. After the launch and after every command, pump
 * settles the loopers and plays Android's part for what the app asked. It routes started
 * activities into an in-process back stack or onto a stack of pending outside-app requests, starts
 * services, retires finishing activities with their results, fires due alarms and reports
 * foreground state. Commands such as answer, grant and home act on that shared stack state, and
 * every report goes to standard output with a prefix per kind.
 */
package com.norlarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Android and Unity for the plug-in. It launches the app (with a URI argument,
 * through a VIEW intent), then reads one line at a time from standard input: a call as Unity's C#
 * scripts make it (`AndroidUtile.GetScreenWidth(activity)`, `new AndroidUtile().openBrowser(activity,
 * "http://…")`, `{Key=value, …}` for a HashMap), or a device action: `wait N`, `back`, `home`,
 * `click TEXT`, `grant`, `deny`, `answer OK|CANCELED [data=URI] [key=value …]` (for the camera
 * `photo=PATH`), `send activity|broadcast ACTION_OR_CLASS [data=URI] [key=value …]`, `tap TITLE`,
 * `paste`, `logcat`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.PostedNotifications.class, Host.ProcessMemory.class})
public class Host {
    /** Google Play services' version code on this device, whose library stands in as stubs/. */
    private static final int PLAY_SERVICES_VERSION = 12451000;

    // The URI travels through a system property because JUnitCore builds the test instance itself;
    // run reads it back. An exception escaping run, for example from setup or from pump, fails the
    // test, prints its trace and exits with 1; otherwise the exit status is 0.
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println("host failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's media scanner, which Android asks for the Uri of a file that it hands to the camera. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Ignores the method name and extras: arg is taken as a file path and returned as a file
         * Uri under EXTRA_STREAM. The other overrides do nothing, which is enough to register the
         * provider for MediaStore.AUTHORITY.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Prints each notification when it is posted. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * The shadow's notify runs first so the notification is still recorded, which is how the
         * tap command finds it later.
         */
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            super.notify(tag, id, n);
            System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
    }

    /** Answers for this process's memory with its private dirty memory, which Robolectric leaves unanswered. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /**
         * Every requested pid gets the same figure: this process's Private_Dirty in kB, narrowed
         * to int and stored as otherPrivateDirty.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws Exception {
            int privateDirty = (int) kiloBytes("/proc/self/smaps_rollup", "Private_Dirty:");
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPrivateDirty = privateDirty;
            }
            return infos;
        }
    }

    /** The kB that a line of a /proc file gives for the key. */
    private static long kiloBytes(String file, String key) throws Exception {
        // Keeps only the digits of a matching line, so "MemAvailable:  812344 kB" yields 812344.
        // If several lines match, the last one wins; if none does, the result is 0.
        long kB = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.startsWith(key)) {
                kB = Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        return kB;
    }

    // One activity start: the activity on top when the start was routed, the recorded intent with
    // its request code and, for starts inside the app, the controller driving the new activity.
    // Entries for outside apps never get a controller.
    private static final class Started {
        final Activity caller;
        final ShadowActivity.IntentForResult request;
        ActivityController<? extends Activity> controller;

        Started(Activity caller, ShadowActivity.IntentForResult request) {
            this.caller = caller;
            this.request = request;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Back stack of in-app activities, oldest first; top reads the last entry.
    private final List<Started> activities = new ArrayList<>();
    // Outside-app requests that asked for a result and wait for an answer command, newest last.
    private final List<Started> otherApps = new ArrayList<>();
    // The latest permission request; grant and deny answer it, and it stays set afterwards.
    private ShadowActivity.IntentForResult permissionRequest;
    // The dialog pump last printed, so each dialog is announced once.
    private AlertDialog dialogShown;
    // Incremented before each service start, so the first start id is 1.
    private int serviceId;
    // How many ShadowLog entries logcat has printed; the next logcat resumes from there.
    private int logsShown;
    // Set by home and cleared by the next in-app activity start; while it is set the app is
    // reported as not in the foreground.
    private boolean home;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = app.getDataDir();
        // Data-directory StatFs queries report the host data directory's real total, free and
        // usable space, as counts of BLOCK_SIZE blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (data.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // meminfo gives kB, and availMem holds bytes, hence the factor 1024.
        memory.availMem = kiloBytes("/proc/meminfo", "MemAvailable:") * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = PLAY_SERVICES_VERSION;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(Files.readAllLines(Paths.get("/etc/machine-id")).get(0));
        String uri = System.getProperty("host.uri");
        // With a URI argument the app opens through a VIEW intent limited to its own package,
        // otherwise through its launcher intent. The start is only recorded here; the following
        // pump routes it.
        Intent launch = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Lines are split on runs of spaces, so commands that take free text rejoin the words
            // with single spaces.
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                device(line.split(" +"));
            } catch (Throwable e) {
                // The cause is printed when there is one because reflective calls wrap the app's
                // exception; pump still runs and the loop goes on.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            pump();
        }
    }

    private Activity top() {
        // Null when the stack is empty.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
    }

    private void device(String[] words) throws Exception {
        switch (words[0]) {
            case "wait":
                // Moves the main looper in step with real time: after each 10 ms sleep it idles
                // the looper by the real time passed since the last step, capped so the total
                // never exceeds ms, then pumps. For wait 25 the steps might be 10, 10 and 5 ms.
                long ms = Long.parseLong(words[1]), start = System.nanoTime();
                for (long passed = 0; passed < ms; ) {
                    Thread.sleep(10);
                    long now = Math.min(ms, (System.nanoTime() - start) / 1000000);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - passed));
                    passed = now;
                    pump();
                }
                break;
            case "home":
                // Pauses and stops the top activity without destroying it; with an empty stack get
                // throws and the error is printed.
                activities.get(activities.size() - 1).controller.pause().stop();
                home = true;
                break;
            case "tap":
                // Drops the four characters of "tap " from the rejoined line. Only the first
                // notification whose title equals the rest is sent; no match does nothing.
                String title = String.join(" ", words).substring(4);
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    if (title.contentEquals(shadowOf(n).getContentTitle())) {
                        n.contentIntent.send();
                        break;
                    }
                }
                break;
            case "paste":
                ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                // An empty clipboard prints an empty value; otherwise only the first item's text
                // is shown.
                System.out.println("clipboard: " + (clip == null ? "" : clip.getItemAt(0).getText()));
                break;
            case "logcat":
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                for (; logsShown < logs.size(); logsShown++) {
                    System.out.println("log: " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
                }
                break;
            case "back":
                // A showing dialog takes the back press and is cancelled; otherwise the top
                // activity handles it.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    top().onBackPressed();
                }
                break;
            case "click":
                // Drops the six characters of "click ". Each of the positive, negative and neutral
                // buttons whose text matches is clicked; without a latest dialog the call fails
                // and the error is printed.
                String text = String.join(" ", words).substring(6);
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = shown.getButton(which);
                    if (button != null && text.contentEquals(button.getText())) {
                        button.performClick();
                    }
                }
                break;
            case "grant":
            case "deny":
                // A new int array is all zeros, which is PERMISSION_GRANTED, so grant only also
                // records the grant in the shadow application, while deny fills in
                // PERMISSION_DENIED. The result goes to each framework fragment of the top
                // activity, not to the activity.
                String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                if (words[0].equals("grant")) {
                    shadowOf(app).grantPermissions(names);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                for (Fragment fragment : top().getFragmentManager().getFragments()) {
                    fragment.onRequestPermissionsResult(permissionRequest.requestCode, names, results);
                }
                break;
            case "answer":
                // Answers the newest outside-app request; with none pending, remove throws and the
                // error is printed. Words from the third on become the result intent, with values
                // kept as strings.
                Started other = otherApps.remove(otherApps.size() - 1);
                Intent data = intent(null, words, 2, false);
                String photo = data.getStringExtra("photo");
                // photo=PATH copies that file over the path of the Uri the caller passed as
                // EXTRA_OUTPUT, where a camera writes its picture.
                if (photo != null) {
                    Uri output = other.request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    Files.copy(new File(photo).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (account != null) {
                    Account google = new Account(account, "com.google");
                    shadowOf(AccountManager.get(app)).addAccount(google);
                    if (data.hasExtra(AccountManager.KEY_AUTHTOKEN)) {
                        // the token that the device's Google account gives for the games scope
                        AccountManager.get(app).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/games",
                                data.getStringExtra(AccountManager.KEY_AUTHTOKEN));
                    }
                }
                // Any first word other than OK answers CANCELED. The caller was paused when the
                // request was routed, so it is resumed after receiving the result.
                shadowOf(other.caller).receiveResult(other.request.intent,
                        words[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                for (Started a : activities) {
                    if (a.controller.get() == other.caller) {
                        a.controller.resume();
                    }
                }
                break;
            case "send":
                // The third word is tried as a class name before it is used as an action, and
                // whole numbers in extras become int.
                Intent intent = intent(words[2], words, 3, true).setPackage(app.getPackageName());
                if (words[1].equals("broadcast")) {
                    app.sendBroadcast(intent);
                } else {
                    app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            default:
                // Void methods print nothing, byte arrays print as UTF-8 text and other results
                // print through string concatenation.
                Object value = UnityCall.call(String.join(" ", words), UnityPlayer.currentActivity);
                if (value != UnityCall.VOID) {
                    System.out.println("=> " + (value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value));
                }
        }
    }

    /** An intent naming an action or a class of the app, with data=URI and key=value extras (whole numbers as int if asked). */
    private Intent intent(String actionOrClass, String[] words, int from, boolean numbers) {
        Intent intent = new Intent();
        // A name that loads as a class makes an explicit intent; any other text becomes the
        // action.
        if (actionOrClass != null) {
            try {
                intent.setClass(app, Class.forName(actionOrClass));
            } catch (ClassNotFoundException e) {
                intent.setAction(actionOrClass);
            }
        }
        for (int i = from; i < words.length; i++) {
            // Each word needs an '=', or indexOf gives -1 and substring throws. The value is
            // everything after the first '=', and it cannot hold spaces because the line was split
            // on them.
            String key = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(key.length() + 1);
            if (key.equals("data")) {
                intent.setData(Uri.parse(value));
            } else if (numbers && value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Does what the app asked of Android, until nothing more is asked. */
    private void pump() throws Exception {
        // Repeats whole passes until one finds nothing to do, since one step can queue another,
        // such as an onCreate that starts a service.
        for (boolean busy = true; busy; ) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                busy = true;
                // Takes the matching plain-start record as well, so Robolectric's two start queues
                // stay in step.
                shadowOf(app).getNextStartedActivity();
                route(started);
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Each service is built by class name, created and given one start command; its
                // controller is then dropped.
                Robolectric.buildService(cls, service).create().startCommand(0, ++serviceId);
            }
            // Iterates over a copy because finished entries are removed. A request code of zero or
            // more means the start asked for a result, so the finished activity's code and data go
            // to its caller before it is paused, stopped and destroyed.
            for (Started a : new ArrayList<>(activities)) {
                if (a.controller.get().isFinishing()) {
                    busy = true;
                    activities.remove(a);
                    System.out.println("android: " + a.controller.get().getClass().getSimpleName() + " finished");
                    if (a.caller != null && a.request.requestCode >= 0) {
                        shadowOf(a.caller).receiveResult(a.request.intent, shadowOf(a.controller.get()).getResultCode(),
                                shadowOf(a.controller.get()).getResultIntent());
                    }
                    a.controller.pause().stop().destroy();
                }
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Compared with the real wall clock, not the looper's clock.
                if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                    busy = true;
                    alarms.fireAlarm(alarm);
                }
            }
            // Foreground only when home was not pressed, some in-app activity exists and no
            // outside request awaits an answer. A busy pass is followed by a 50 ms pause; an idle
            // pass ends the loop.
            setForeground(!home && !activities.isEmpty() && otherApps.isEmpty());
            Thread.sleep(busy ? 50 : 0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints the message, then the negative and positive button texts, once per dialog.
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private void route(ShadowActivity.IntentForResult started) {
        // Whatever activity is on top when the start is routed counts as the caller; it may be
        // null.
        Activity caller = top();
        Intent intent = started.intent;
        // Permission requests wait for grant or deny and never become activities.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = started;
            System.out.println("android: permission asked: " + String.join(", ",
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (grant or deny)");
            return;
        }
        android.content.ComponentName component = intent.resolveActivity(app.getPackageManager());
        // A start that resolves to nothing or to another package goes to another app. Only starts
        // that asked for a result are queued for answer, pausing the caller as if covered; plain
        // starts are just printed.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("other app: " + intent.toInsecureString() + " " + intent.getExtras());
            if (started.requestCode >= 0) {
                otherApps.add(new Started(caller, started));
                if (caller != null) {
                    activities.get(activities.size() - 1).controller.pause();
                }
            }
            return;
        }
        if (home) {
            home = false;
            // Brings the stopped top activity back before the new start is handled.
            activities.get(activities.size() - 1).controller.restart().resume();
        }
        // The oldest unfinished activity of the same class receives the intent through newIntent
        // instead of a second instance, wherever it sits in the stack.
        for (Started a : activities) {
            if (a.controller.get().getClass().getName().equals(component.getClassName()) && !a.controller.get().isFinishing()) {
                System.out.println("android: new intent to " + component.getShortClassName());
                a.controller.newIntent(intent);
                return;
            }
        }
        System.out.println("android: start " + component.getShortClassName());
        Started a = new Started(caller, started);
        activities.add(a);
        try {
            // setup takes the new activity through create, start and resume with the intent.
            a.controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setForeground(boolean foreground) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Both the package's own process and its :UnityKillsMe process get the same importance.
        for (String name : new String[] {app.getPackageName(), app.getPackageName() + ":UnityKillsMe"}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            processes.add(process);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }
}
