/*
 * Checks the device, file, logging, permission and copy helpers of AndroidUtile, FileUtile, Utile
 * and PermissionManager against Robolectric's simulated device. Most tests start the game activity
 * through startGame from PluginTest. Each helper is then compared with the platform value it
 * should mirror, or with values planted through Robolectric shadows. Messages meant for Unity are
 * read back with unity() as single strings that join the callback object, the method and the
 * argument with spaces.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

public class DeviceTest extends PluginTest {

    @Test
    public void deviceFactsDescribeThisDevice() throws Exception {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, AndroidUtile.GetScreenWidth(activity));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, AndroidUtile.GetScreenHeight(activity));
        assertEquals(Locale.getDefault().getLanguage(), AndroidUtile.getCurrentLanguage());
        assertEquals(Locale.getDefault().getCountry(), AndroidUtile.getCountry());
        assertEquals(35, AndroidUtile.getAndroidVersionCode());
        assertEquals(android.os.Build.MODEL, AndroidUtile.getTelModel());
        // Only the ending is checked: an ampersand followed by the hardware name, whatever comes
        // before it.
        assertTrue(AndroidUtile.GetCPU(activity).endsWith("&" + android.os.Build.HARDWARE));
        assertTrue(AndroidUtile.GetFreeMemory(activity) >= 0);
        assertTrue(AndroidUtile.GetMaxCpusFreq() >= 1000000);
        // With storage removed, both SD-path helpers return an empty string; after remounting they
        // return the external storage directory.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        assertEquals("", AndroidUtile.GetSDPath());
        assertEquals("", NorlarelGameMainActivity.getSDPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertEquals(android.os.Environment.getExternalStorageDirectory().getPath(), AndroidUtile.GetSDPath());
        assertEquals(AndroidUtile.GetSDPath(), NorlarelGameMainActivity.getSDPath());
        // The simulated device is expected to report 0 as the Play services version.
        assertEquals(0, AndroidUtile.GetGooglePlayServicesVersionCode(activity));
        // Robolectric runs the test on its main thread, so the main thread id equals the test
        // thread's id, narrowed to int.
        assertEquals((int) Thread.currentThread().getId(), AndroidUtile.getMainThreadID());
        assertEquals(android.os.Build.VERSION.RELEASE, AndroidUtile.getAndroidVersion());
        assertEquals(android.os.Build.MANUFACTURER, AndroidUtile.getManufacturer());
        assertEquals(android.os.Build.DISPLAY, AndroidUtile.getDisplay());
        // trim allows surrounding whitespace; the address must be six lowercase hex pairs joined
        // by colons.
        assertTrue(AndroidUtile.GetMacAddress(activity).trim().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // This is 300 MiB plus 5 bytes. GetFreeMemory is expected to report whole megabytes and
        // drop the 5 extra bytes, while GetTelPhoneDevice returns the raw byte count.
        memory.availMem = 300L * 1024 * 1024 + 5;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(300, AndroidUtile.GetFreeMemory(activity));
        assertEquals(memory.availMem, AndroidUtile.GetTelPhoneDevice(activity));
        // The numbers are total, free and available blocks. With ShadowStatFs's 4096-byte blocks,
        // 2560 available blocks make 10485760 bytes, exactly 10 MiB, so the expected 10 comes from
        // available blocks; the 90000 free blocks would give about 351.
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 90000, 2560);
        assertEquals(10, AndroidUtile.GetFreeDiskSpace());
        // The device id is expected only once READ_PHONE_STATE is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", AndroidUtile.GetTelephonyDeviceID(activity));

        File maxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // The expected value is read from the host machine's sysfs file when that file exists, and
        // 1600000 is expected when it does not.
        int expected = maxFreq.exists() ? Integer.parseInt(new String(Files.readAllBytes(maxFreq.toPath())).trim()) : 1600000;
        assertEquals(expected, AndroidUtile.getMaxCpuFreq());
    }

    @Test
    public void cpuCoresCountOnlyTheNumberedCpuFolders() {
        // list returns null when the folder is missing, and then one core is expected. The pattern
        // must match the whole name, so entries such as cpufreq and cpuidle are not counted.
        String[] names = new File("/sys/devices/system/cpu/").list();
        long numbered = names == null ? 1 : Arrays.stream(names).filter(n -> n.matches("cpu[0-9]*")).count();
        assertEquals(numbered, AndroidUtile.getNumberOfCPUCores());
    }

    @Test
    public void soundVolumeIsAClampedRoundedShareOfTheStreamMaximum() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Index 0 is filler so that volume types 1 to 5 index their streams directly: voice call,
        // system, ring, music and alarm.
        int[] streams = {0, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING,
                AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM};
        for (int type = 1; type <= 5; type++) {
            int max = audio.getStreamMaxVolume(streams[type]);
            AndroidUtile.ChangeSoundVolume(activity, type, 50);
            // The percent becomes a volume step rounded half up: with a maximum of 15, 50 percent
            // gives 7.5 + 0.5, which truncates to 8.
            assertEquals((int) (max * 50 / 100.0f + 0.5f), audio.getStreamVolume(streams[type]));
            // GetSoundVolume reports the current step as a fraction of the stream's maximum.
            assertEquals(audio.getStreamVolume(streams[type]) / (float) max, AndroidUtile.GetSoundVolume(activity, type), 0.0001f);
        }
        // Out-of-range percents are clamped: 150 reads back as full volume and -20 as silence.
        AndroidUtile.ChangeSoundVolume(activity, 4, 150);
        assertEquals(1f, AndroidUtile.GetSoundVolume(activity, 4), 0.0001f);
        AndroidUtile.ChangeSoundVolume(activity, 4, -20);
        assertEquals(0f, AndroidUtile.GetSoundVolume(activity, 4), 0.0001f);
        // Type 6 has no stream, so changing it leaves music at 0 and reading it returns -0.01.
        AndroidUtile.ChangeSoundVolume(activity, 6, 100);
        assertEquals(0f, AndroidUtile.GetSoundVolume(activity, 4), 0.0001f);
        assertEquals(-0.01f, AndroidUtile.GetSoundVolume(activity, 6), 0.0001f);
    }

    @Test
    public void copyTextReachesTheClipboard() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        AndroidUtile.CopyTextToClipboard(activity, "ROOM-42");
        // The clip is expected only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void mailBrowserAndFacebookPageOpenInOtherApps() {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        // The arguments come in this order: address, text, then the activity.
        AndroidUtile.sendEmail("help@example.com", "hello", activity);
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        new AndroidUtile().openBrowser(activity, "http://example.com/news");
        assertEquals("http://example.com/news", nextStarted(activity).getDataString());
        AndroidUtile.openFBHomePage(activity, 123);
        assertEquals("fb://page/123", nextStarted(activity).getDataString());
    }

    @Test
    public void assetsAreReadAndListedOnlyOnceTheAssetManagerIsSet() {
        // Without an asset manager both calls fail softly, returning false and null instead of
        // throwing.
        FileUtile.SetAssetManager(null);
        assertFalse(FileUtile.IsFileExist("hello.txt"));
        assertNull(FileUtile.ReadFile("hello.txt"));
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        FileUtile.SetActivity(activity);
        assertTrue(FileUtile.IsFileExist("hello.txt"));
        assertEquals("asset text\n", new String(FileUtile.ReadFile("hello.txt"), StandardCharsets.UTF_8));
        assertFalse(FileUtile.IsFileExist("missing.txt"));
        assertNull(FileUtile.ReadFile("missing.txt"));
        AndroidUtile.SetDebug(true);
        // Listing the asset root logs each file name under the UnityPlugin tag, and only while
        // debug is on.
        FileUtile.ListAllFiles("");
        AndroidUtile.SetDebug(false);
        assertTrue(ShadowLog.getLogsForTag("UnityPlugin").stream().anyMatch(log -> log.msg.equals("hello.txt")));
    }

    @Test
    public void debugSwitchTurnsThePluginLogsOnAndOff() {
        AndroidUtile.SetDebug(true);
        Utile.LogDebug("first");
        AndroidUtile.SetDebug(false);
        Utile.LogDebug("second");
        // Two entries with "first" as the second one means one entry comes before it and nothing
        // is logged once debug is off.
        assertEquals(2, ShadowLog.getLogsForTag("UnityPlugin").size());
        assertEquals("first", ShadowLog.getLogsForTag("UnityPlugin").get(1).msg);
    }

    @Test
    public void permissionRequestsEndInSuccessOrFailure() throws Exception {
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertFalse(PermissionManager.HasPermission(activity, permission));

        // When a rationale should be shown, the request fails at once with an empty message
        // instead of prompting.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        PermissionManager.RequestUserPermissions(activity, permission);
        assertEquals(Arrays.asList("PermissionManagerPlugin RequestFailed "), unity());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);

        PermissionManager.RequestUserPermissions(activity, permission);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending request is held by a PermissionFragment that must survive recreation and
        // still answer. After the denial, the fragment is removed once the main looper runs.
        activity = game.recreate().get(); // a rotation while the request is open
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof PermissionManager.PermissionFragment);
        fragment.onRequestPermissionsResult(PermissionManager.PERMISSION_REQUEST_CODE, new String[] {permission},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionManagerPlugin RequestFailed ", unity().get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        assertTrue(PermissionManager.HasPermission(activity, permission));
        // With the permission already granted, success is reported without a prompt.
        PermissionManager.RequestUserPermissions(activity, permission);
        assertEquals("PermissionManagerPlugin RequestSuccess ", unity().get(2));
    }

    @Test
    public void copyFileMakesTheFolderAndReplacesTheTarget() throws Exception {
        File dir = Files.createTempDirectory("copy").toFile();
        File from = new File(dir, "a.bin");
        Files.write(from.toPath(), new byte[3000]);
        File to = new File(dir, "x/y/b.bin");
        // Missing parent folders are created; copying a missing source creates no folder at all.
        AndroidUtile.copyfile(from, to);
        assertEquals(3000, to.length());
        AndroidUtile.copyfile(new File(dir, "none"), new File(dir, "z/c.bin"));
        assertFalse(new File(dir, "z").exists());
    }
}
