/*
 * Main game activity built on the Unity player activity. It keeps the screen awake with a window
 * flag plus a wake lock, which is acquired on start and resume and released on pause and destroy.
 * It hides the system bars in immersive mode and reapplies them two seconds after resume or
 * regained focus. Launch and new intents are scanned for a notification bundle and a deep link,
 * which land in static fields read by the static getters. New intents can also carry a tag that
 * restarts or kills the process. Activity results fan out to the Facebook, Google Play and photo
 * helpers, and the back key asks before exiting.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class NorlarelGameMainActivity extends UnityPlayerActivity
{
    private static final String TAG = "NorlarelGameMainActivity";
    /**
     * Gates only the private Log, LogWarn and LogError helpers; Utile logging and killMe's error
     * log ignore it.
     */
    private static boolean DEBUG = false;
    /**
     * Holds the raw link from the last intent that carried one; getDeepLinkURI hands it out once
     * and then clears it.
     */
    public static String mDeepLinkUri = "";
    /**
     * Set to the same link as mDeepLinkUri at parse time but kept until the next SetDeepLinkUrl,
     * so GetDeepLinkUrl can be read repeatedly.
     */
    private static String mDeepLinkUrl = "";
    /**
     * At most one traceroute is tracked: TraceRt ignores new requests until TraceStop clears this.
     */
    private static TracRoute trac;
    public static PowerManager.WakeLock mWakeLock = null;
    /**
     * Static guard that makes WakeLock a no-op while a lock is already held, since both onStart
     * and onResume call it.
     */
    public static boolean isWakeLock = false;


    public static void SetDebug(boolean IsDebug)
    {
        if (IsDebug) Log.d(TAG, "SetDebug: true");
        DEBUG = IsDebug;
    }

    /**
     * getIdentifier returns 0 when no layout named layoutmain exists. The id is cached for
     * ChechBackGroundTransparent.
     */
    protected int GetLayout()
    {
        mLoadintLayout = getResources().getIdentifier("layoutmain", "layout", getPackageName());
        return mLoadintLayout;
    }

    protected int GetThemeStyle()
    {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        return mThemeStyle;
    }

    protected boolean NeedImportDex()
    {
        return true;
    }


    protected int mLoadintLayout = 0;
    protected int mThemeStyle = 0;
    /**
     * Set to 1 while the quit dialog is up and 0 otherwise. The no button, a cancel, or a failure
     * while building the dialog resets it to 0.
     */
    protected int mbShowingQuitDialog = 0;
    /**
     * True while a hide-bar runnable is pending, so repeated resume and focus events queue only
     * one.
     */
    protected boolean mbIsCreateDelayHandle = false;
    protected Handler mkHandler = null;
    /**
     * Created only on the normal onCreate path and used by onNewIntent to delay the restart.
     */
    protected Handler mkFinishHandler = null;
    protected boolean mIsAliveSent = false;
    /**
     * This flag and mNeedRestartUnity are set by the restart branch of onNewIntent and consumed
     * once by onDestroy.
     */
    protected boolean mIsDestroySent = false;
    protected boolean mNeedRestartUnity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        System.out.println("JAVA onCreate");
        super.onCreate(savedInstanceState);
        // The window flag keeps the screen on while the window is visible, independent of the wake
        // lock taken in onStart.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log("onCreate, begin");

        // Applies the immersive flags right away without forcing; onResume and focus changes later
        // reapply them with a delay.
        dismissSystemBar(false);
        // When AndroidUtile.canRestart returns false, the activity is finished and its process
        // killed, and none of the setup below runs.
        if (!AndroidUtile.canRestart(this))
        {
            LogError("onCreate, can not restart, finish");
            killMe();
        }
        else
        {
            mbIsCreateDelayHandle = false;
            mkFinishHandler = new Handler();

            // Gives FileUtile its asset manager before anything can read assets through it.
            FileUtile.SetAssetManager(getAssets());
            // Handles the launch intent; later intents are handled by onNewIntent.
            ParseDeeplink();
            Log("onCreate, end");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The base call is guarded so that an exception in it still lets the deep link and tag
        // handling below run.
        try
        {
            super.onNewIntent(intent);
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onNewIntent, error: " + e.toString());
        }

        // Replaces the stored intent so that ParseDeeplink, which reads getIntent, sees this
        // intent rather than the launch one.
        setIntent(intent);

        Log("onNewIntent, begin");
        Log("onNewIntent, intent: " + intent.toString());
        ParseDeeplink();

        int tag = Utile.GetBuddleTag(this);
        Log("onNewIntent, tag: " + tag);

        // Restart path: the tag is cleared, then after 10 ms the launcher activity is told that
        // Unity was destroyed and this process is killed.
        if (tag == ActivityTags.UNITY_RESTART)
        {
            int delayTime = 10;
            Utile.ResetBuddleTag(this);
            mkFinishHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    LogWarn("onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                    Utile.SendTag2Activity(NorlarelGameMainActivity.this, ActivityTags.UNITY_DESTROYED, NorlarelLuncherActivity.class);
                    killMe();
                }
            }, delayTime);
            // Set right away, so it is already true by the time the delayed runnable kills the
            // activity.
            mNeedRestartUnity = true;
        }
        else if (tag == ActivityTags.UNITY_KILL)
        {
            // Kill path: the process ends on the UI thread with no message to the launcher and
            // without clearing the tag.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LogWarn("onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                    killMe();
                }
            });
        }
        Log("onNewIntent, end");
    }

    @Override
    public void onStart()
    {
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onStart, error: " + e.toString());
        }

        Log("onStart");
        WakeLock();
    }

    /**
     * Acquires a screen-bright lock with no timeout that also keeps the screen on briefly after
     * release. It stays held until UnWakeLock runs from onPause or onDestroy. The lock and its
     * guard are static, so they are shared across activity instances.
     */
    private void WakeLock()
    {
        try
        {
            if (isWakeLock == false)
            {
                mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                mWakeLock.acquire();
                isWakeLock = true;
            }
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "WakeLock,error" + e.toString());
        }
    }

    /**
     * Clears both the lock and the guard so that the next onStart or onResume acquires a fresh
     * lock. It does nothing when no lock is held.
     */
    private void UnWakeLock()
    {
        try
        {
            if (isWakeLock && mWakeLock != null)
            {
                mWakeLock.release();
                mWakeLock = null;
                isWakeLock = false;
            }
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "UnWakeLock,error" + e.toString());
        }
    }

    /**
     * Needs GetLayout and GetThemeStyle to have filled mLoadintLayout and mThemeStyle first;
     * otherwise both ids are still 0.
     */
    protected void ChechBackGroundTransparent()
    {
        setContentView(mLoadintLayout);
        setTheme(mThemeStyle);
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onResume, error: " + e.toString());
        }

        Log("onResume");
        delayHideSystemBar();
        // A second acquire after onStart is skipped by the isWakeLock guard.
        WakeLock();
    }


    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onPause, error: " + e.toString());
        }

        Log("onPause");
        // Releasing on pause limits the lock to the span from start or resume until pause.
        UnWakeLock();
    }

    @Override
    public void onDestroy()
    {
        Log("onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
        // Only the restart path changes the flags: the pending restart is consumed and marked as
        // sent once, and a later onDestroy leaves them alone.
        if (!mIsDestroySent)
        {
            if (mNeedRestartUnity)
            {
                mIsDestroySent = true;
                mNeedRestartUnity = false;
            }
        }
        UnWakeLock();
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onDestroy, error: " + e.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log("onWindowFocusChanged, hasFocus: " + hasFocus);
        // Regaining focus, for example after the quit dialog closes, schedules the bars to be
        // hidden again.
        if (hasFocus)
        {
            delayHideSystemBar();
        }
    }

    /**
     * Looks up a string by resource name. A missing name gives id 0 and getString throws, which
     * the catch in onBackPressed turns into no dialog.
     */
    private String getStringResourceByName(String aString)
    {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * Overrides back without calling the base, so the back key never closes the activity directly.
     * It only opens the quit dialog, and not while one is already shown.
     */
    @Override
    @SuppressLint("NewApi")
    public void onBackPressed()
    {
        if (mbShowingQuitDialog != 1)
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("")
                        .setMessage(getStringResourceByName("quit_the_game"))
                        .setNegativeButton(getStringResourceByName("yes"), new android.content.DialogInterface.OnClickListener()
                        {
                            // This negative button is labelled from the yes resource. It runs
                            // AndroidUtile.onExit first because System.exit ends the process.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                AndroidUtile.onExit(NorlarelGameMainActivity.this);
                                System.exit(0);
                                NorlarelGameMainActivity.this.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mbShowingQuitDialog = 0;
                            }
                        }).setPositiveButton(getStringResourceByName("no"), new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mbShowingQuitDialog = 0;
                            }
                        });
                final AlertDialog dialog = builder.create();
                // Touching outside is ignored, so only the buttons or the back key close the
                // dialog, and cancelling resets the flag.
                dialog.setCanceledOnTouchOutside(false);
                // The window is not focusable while show runs, so the dialog does not take focus
                // and bring back the system bars. The activity's immersive flags are then copied
                // to the dialog, and focus is restored so its buttons respond.
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView()
                        .setSystemUiVisibility(this.getSystemUiVisibility());
                dialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                mbShowingQuitDialog = 1;
            }
            catch (Throwable e)
            {
                System.out.println("onBackPressed Jordan e=" + e);
                mbShowingQuitDialog = 0;
            }
        }
    }

    public int getSDKVersionNumber()
    {
        return AndroidUtile.getAndroidVersionCode();
    }

    /**
     * Schedules one forced reapply of the immersive flags 2000 ms later. Calls made while one is
     * pending are ignored, and the runnable clears the guard when it runs.
     */
    protected void delayHideSystemBar()
    {
        if (mbIsCreateDelayHandle == false)
        {
            Log("delayHideSystemBar");
            mbIsCreateDelayHandle = true;
            if (mkHandler == null) mkHandler = new Handler();
            mkHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NorlarelGameMainActivity.this.dismissSystemBar(true);
                    mbIsCreateDelayHandle = false;
                }
            }, 2000);
        }
    }

    /**
     * Only acts on KITKAT and later, where the immersive sticky flag exists. With forceSet, the
     * flags are first cleared to 0 and then set, so they are reapplied even when already equal.
     * Without it, they are set only when they differ; for example, a decor view that already holds
     * all six flags is left untouched.
     */
    @SuppressLint("NewApi")
    private void dismissSystemBar(boolean forceSet)
    {
        if (getSDKVersionNumber() >= Build.VERSION_CODES.KITKAT)
        {
            Log("dismissSystemBar, forceSet: " + forceSet);
            if (forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
            int uiOptions = getWindow().getDecorView()
                    .getSystemUiVisibility();
            int newUiOptions = this.getSystemUiVisibility();
            if ((newUiOptions != uiOptions) || forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            }
        }
    }

    /**
     * Immersive sticky full screen: hides the status and navigation bars and lays content out
     * beneath them. The quit dialog also uses these flags.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUiVisibility()
    {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * finish is requested first, then the process kills itself; a failure to kill is only logged.
     */
    protected void killMe()
    {
        finish();
        try
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e)
        {
            Log.e(TAG, "killMe, error: " + e.toString());
        }
    }

    /**
     * A notification bundle, when present, records its name as the launch notification, or an
     * empty string when the name is absent. For the link, non-empty intent data wins over the
     * Utile.DEEP_LINK_TAG extra, so an intent carrying both stores the data URI. If neither is
     * set, both link fields keep their earlier values.
     */
    private void ParseDeeplink()
    {
        // Check if this activity was launched by tapping on a deep link.
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle b = intent.getBundleExtra(NotificationClickReceiver.BUNDLE);
            if (b != null)
            {
                String name = b.getString("name", "");
                if (Utile.isDebug())
                    Utile.LogDebug(NotificationClickReceiver.TAG, TAG + ", ParseDeeplink, hasExtra: " + name);
                PushNotifacationManager.Instance().setLaunchNotification(name);
            }

            // try to get deep link uri from deeplink
            Uri deepLinkUri = intent.getData();
            if (deepLinkUri != null && deepLinkUri.toString().length() > 0)
            {
                mDeepLinkUri = deepLinkUri.toString();
                Log("deepLinkUri.getScheme:" + mDeepLinkUri);
                SetDeepLinkUrl(mDeepLinkUri);
            }
            else // try to get deep link uri from other app
            {
                String deeplink = intent.getStringExtra(Utile.DEEP_LINK_TAG);
                if (deeplink != null && deeplink.length() > 0)
                {
                    mDeepLinkUri = deeplink;
                    Log("deepLinkUri.getStringExtra:" + mDeepLinkUri);
                    SetDeepLinkUrl(mDeepLinkUri);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // All three helpers share one try, so an exception from an earlier one skips the later
        // ones. The base call always runs afterwards.
        try
        {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
            SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);

            PhotoAndroid.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
            LogError("onActivityResult, error: " + e.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void Log(String strLog)
    {
        if (DEBUG) Log.d(TAG, TAG + ", " + strLog);
    }

    private void LogWarn(String strLog)
    {
        if (DEBUG) Log.w(TAG, TAG + ", " + strLog);
    }

    private void LogError(String strLog)
    {
        if (DEBUG) Log.e(TAG, TAG + ", " + strLog);
    }

    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }

    /**
     * Accepts null and stores it, after which GetDeepLinkUrl returns null.
     */
    public static void SetDeepLinkUrl(String deepLinkUrl)
    {
        if (deepLinkUrl != null)
            Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + deepLinkUrl);
        mDeepLinkUrl = deepLinkUrl;
    }

    /**
     * Read-once: returns the stored link and clears it, so a second call returns an empty string
     * until a new intent supplies another link.
     */
    public static String getDeepLinkURI()
    {
        Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
        String tUri = mDeepLinkUri;
        mDeepLinkUri = "";
        return tUri;
    }

    /**
     * Starts a traceroute only when none is tracked. The object name is set on it before
     * StartTrac, so the name is in place when tracing begins.
     */
    public static void TraceRt(String i_host, int i_maxHop, String i_objName)
    {
        if (trac == null)
        {
            trac = new TracRoute();
            trac.UnityMessageObj = i_objName;
            trac.StartTrac(i_host, i_maxHop);
        }
    }

    /**
     * Stops and forgets the current traceroute so that the next TraceRt can start one; does
     * nothing if none is tracked.
     */
    public static void TraceStop(boolean needCallBack)
    {
        if (trac != null)
        {
            trac.StopTrac(needCallBack);
            trac = null;
        }
    }

    /**
     * Returns the external storage root when it is mounted. Otherwise sdDir stays null, toString
     * throws inside the try, and the empty string is returned.
     */
    public static String getSDPath()
    {
        File sdDir = null;
        String ret = "";
        try
        {
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist)
            {
                sdDir = Environment.getExternalStorageDirectory();// 获取根目录
            }
            ret = sdDir.toString();
        }
        catch (Exception e)
        {

        }
        return ret;
    }
}
