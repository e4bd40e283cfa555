/*
 * Launcher activity placed in front of NorlarelGameMainActivity. On creation it hides the system
 * bars and shows a layout. It also records any deep-link URI or notification name, closes older
 * tasks of this package, and forwards its intent tagged MAIN_START_UNITY to the game activity.
 * Each later intent carries an int tag, read by Utile.GetBuddleTag, that selects a Unity restart,
 * a process kill, or push-notification handling. One lazily built Runnable runs 500 ms after each
 * window-focus gain. It re-reads the tag and then restarts Unity, kills the process, or does
 * nothing if focus was lost, using the shared mHasFocus and handler fields.
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NorlarelLuncherActivity extends Activity {

	private final static String TAG = "NorlarelLuncherActivity";
	/**
	 * Static, so the flag is shared by every instance and set once through SetDebug; every private
	 * log helper checks it again.
	 */
	private static boolean DEBUG = false;
	/**
	 * Static, so it outlives the activity instance; starts empty and keeps the last deep link even
	 * when a later intent has no data.
	 */
	private static String mDeepLinkUrl = "";

	protected Handler mkFinishHandler = null;
	protected Handler mkFocusTimeout = null;
	protected boolean mHasFocus = false;
	/**
	 * Built once by createUnityStartRunable, posted only from onWindowFocusChanged, and reset to
	 * null by killMe.
	 */
	protected Runnable mUnityStartRunable = null;
	/**
	 * Resource id filled by GetLayout; getIdentifier yields 0 when no "layoutmain" layout exists.
	 */
	protected int mLoadintLayout = 0;
	protected int mThemeStyle = 0;

	public static void SetDebug(boolean isDebug){
		if(isDebug){
			Log.d(TAG, "SetDebug: " + true);
		}
		DEBUG = isDebug;
	}	

	/**
	 * Resolves the layout by name at runtime instead of through R; being protected, a subclass can
	 * override it to supply another id.
	 */
	protected int GetLayout(){
		mLoadintLayout = getResources().getIdentifier("layoutmain", "layout", getPackageName());
		return mLoadintLayout;
	}
	
	protected int GetThemeStyle()
	{
		return mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
	}

	protected boolean NeedImportDex(){
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		if(DEBUG){
			Log("onCreate, begin");
		}
		
		dismissSystemBar(true);
		
		// Both getters must run before ChechBackGroundTransparent, because it reads the two fields
		// they fill.
		GetLayout();
		GetThemeStyle();
		ChechBackGroundTransparent();
		
		// The no-argument Handler binds to the looper of the calling thread, here the main thread,
		// so posted runnables run on the UI thread.
		mkFinishHandler = new Handler();
		mkFocusTimeout = new Handler();
		// Parsed before forwarding so that GetDeepLinkUrl and the push manager already reflect
		// this intent when the game activity starts.
		ParseDeeplink();
		int receiverTag = Utile.GetBuddleTag(this);
		if(DEBUG){
			Log("onCreate, tag: " + receiverTag);
		}
		// A MAIN_KILL tag on a fresh start ends the process without ever starting Unity.
		if(receiverTag == ActivityTags.MAIN_KILL){
			if(DEBUG){
				LogWarn( "onCreate, tag: MobaGameActivityTags.MAIN_KILL");
			}
			killMe();
		}
		else{
			// Only prepares the runnable; it is first scheduled when the window gains focus.
			createUnityStartRunable("onCreate");
			
			finishAndRemoveNoAvailableTask();
			Utile.SendTag2ActivityWithIntent(this, ActivityTags.MAIN_START_UNITY, NorlarelGameMainActivity.class, getIntent());
		}

		if(DEBUG){
			Log("onCreate, end");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Cancels a restart queued by an earlier focus gain, so it cannot fire while the new
		// intent is being handled.
		if(mkFocusTimeout != null && mUnityStartRunable != null) {
			try{
				mkFocusTimeout.removeCallbacks(mUnityStartRunable);
			}
			catch(Exception e){
				if(DEBUG){
					LogError("onNewIntent, removeCallbacks, error: " + e.toString());
				}
			}
		}
		
		super.onNewIntent(intent);
        // Replacing the intent matters because ParseDeeplink, the runnable and the forwarding
        // below all read getIntent rather than the parameter.
        setIntent(intent);

		if(DEBUG){
			Log("onNewIntent, begin");
		}
		
        ChechBackGroundTransparent();
		ParseDeeplink();
		PushNotifacationManager.Instance().Init(this);

		int receiverTag = Utile.GetBuddleTag(intent);

		if(DEBUG){
			Log("onNewIntent, tag: " + receiverTag);
		}
		// A tag of 0 and UNITY_DESTROYED both take the same start path as onCreate.
		if(receiverTag == 0
				|| receiverTag == ActivityTags.UNITY_DESTROYED){
			if(receiverTag == ActivityTags.UNITY_DESTROYED){
				if(DEBUG){
					LogWarn("onNewIntent, tag: MobaGameActivityTags.UNITY_DESTROYED");
				}
			}
			createUnityStartRunable("onNewIntent");

			finishAndRemoveNoAvailableTask();
			Utile.SendTag2ActivityWithIntent(this, ActivityTags.MAIN_START_UNITY, NorlarelGameMainActivity.class, getIntent());
		}else{
			if(receiverTag == ActivityTags.MAIN_KILL){
				if(DEBUG){
					LogWarn("onNewIntent, tag: MobaGameActivityTags.MAIN_KILL");
				}

				// onNewIntent already runs on the main thread, so runOnUiThread executes killMe at
				// once rather than queuing it.
				runOnUiThread(new Runnable(){
	                @Override
	                public void run(){
	                	killMe();
	                }
	            });
				
			}else if(receiverTag > ActivityTags.MAIN_ALIVE_PUSH_START
					&& receiverTag < ActivityTags.MAIN_ALIVE_PUSH_END ){
				// The push range is exclusive at both ends; any other tag outside 0,
				// UNITY_DESTROYED and MAIN_KILL does nothing.
				if(DEBUG){
					LogWarn("onNewIntent, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");
				}

				PushNoticationProcess(intent);
				// Only the callback tag is sent, without the push intent's extras, after the
				// notification work is done.
				Utile.SendTag2Activity(this, ActivityTags.MAIN_PUSH_CALLBACK, NorlarelGameMainActivity.class);
			}
		}
		if(DEBUG){
			Log("onNewIntent, end");
		}
	}

	private void createUnityStartRunable(String from) {
		if (mUnityStartRunable == null) {
			if (DEBUG) {
				LogWarn("createUnityStartRunable, from: " + from);
			}

			mUnityStartRunable = new Runnable() {
				@Override
				public void run() {
					// The tag is read when the runnable runs, not when it was built, so a
					// MAIN_KILL delivered during the delay still wins.
					int lastTag = Utile.GetBuddleTag(NorlarelLuncherActivity.this);
					if (DEBUG) {
						Log("createUnityStartRunable, mUnityStartRunable, tag: " + lastTag);
					}

					if (lastTag == ActivityTags.MAIN_KILL) {
						if (DEBUG) {
							LogWarn("createUnityStartRunable, mUnityStartRunable, tag: MobaGameActivityTags.MAIN_KILL");
						}
						killMe();
					} else {
						// If focus was lost during the 500 ms delay, the runnable does nothing.
						boolean hasFocus = mHasFocus;
						if (DEBUG) {
							Log("createUnityStartRunable, mUnityStartRunable, hasFocus: " + hasFocus);
						}

						if (hasFocus) {
							boolean canRestart = AndroidUtile.canRestart(NorlarelLuncherActivity.this);
							if(DEBUG){
								Log("createUnityStartRunable, mUnityStartRunable, canRestart: " + canRestart);
							}
							if(canRestart) {
								finishAndRemoveNoAvailableTask();
								Utile.SendTag2ActivityWithIntent(NorlarelLuncherActivity.this, ActivityTags.MAIN_START_UNITY, NorlarelGameMainActivity.class, getIntent());
							}
							else {
								// When restarting is not allowed, the process is ended instead of
								// leaving the launcher on screen.
								killMe();
							}
						}
					}
				}
			};
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
        if(DEBUG){
        	Log("onStart");
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		if(DEBUG){
			Log("onResume");
		}
		ChechBackGroundTransparent();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(DEBUG){
        	Log("onPause");
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(DEBUG){
        	Log("onDestroy");
        }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(DEBUG){
			Log("onWindowFocusChanged, hasFocus: " + hasFocus);
		}
		
		// Recorded on loss as well, so a pending runnable sees the current focus state.
		mHasFocus = hasFocus;
		if(mHasFocus){
			ChechBackGroundTransparent();
			
			try{
				if(mkFocusTimeout != null && mUnityStartRunable != null) {
					// Removing before posting keeps at most one pending run. For example, focus
					// gained at 0 ms and again at 300 ms gives a single run at 800 ms.
					mkFocusTimeout.removeCallbacks(mUnityStartRunable);
					mkFocusTimeout.postDelayed(mUnityStartRunable, 500);
				}
			}
			catch(Exception e){
				if(DEBUG){
					LogError("onWindowFocusChanged, removeCallbacks, error: " + e.toString());
				}
			}
		}

		
	}
	
	
	/**
	 * Reapplies layout and theme from create, new intent, resume and focus gain; with an id of 0
	 * the exception is caught and only logged when DEBUG is on.
	 */
	protected void ChechBackGroundTransparent(){
		try{
			setContentView(mLoadintLayout);
			setTheme(mThemeStyle); 
		}
		catch(Exception e){
			if(DEBUG){
				Log.e(TAG, "ChechBackGroundTransparent error: " + e.toString());
			}
		}
	}
	// 隐藏导航栏
	@SuppressLint("NewApi")
	private void dismissSystemBar(boolean forceSet) {
		// The system-UI flags used below exist from KitKat onward, so older devices skip this.
		int version = AndroidUtile.getAndroidVersionCode();
		if (version >= Build.VERSION_CODES.KITKAT) {
			if (DEBUG) {
				Log("dismissSystemBar, forceSet: " + forceSet);
			}
			if (forceSet) {
				// Clearing the flags first makes the following read return 0, so the full flag set
				// is always written when forced.
				getWindow().getDecorView().setSystemUiVisibility(0);
			}
			int old = getWindow().getDecorView().getSystemUiVisibility();
			int curr = getSystemUiVisibility();
			if (curr != old || forceSet) {
				getWindow().getDecorView().setSystemUiVisibility(curr);
			}
		}
	}

	@SuppressLint("InlinedApi")
	private int getSystemUiVisibility() {
		// Hides the status and navigation bars, lays content out behind them, and with
		// IMMERSIVE_STICKY lets a swipe show them only briefly.
		int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		return flags;
	}

	/**
	 * Acts only on the exact ADD, REMOVE and REMOVE_ALL tags; other values inside the push range
	 * are ignored.
	 */
	protected void PushNoticationProcess(Intent intent){
		int receiverTag = Utile.GetBuddleTag(intent);
		if(receiverTag == ActivityTags.MAIN_ALIVE_PUSH_ADD){
			if(DEBUG){
				Log("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");
			}

			try{

				Bundle b = intent.getExtras();
				if (b != null) {
					// Every extra becomes a string through toString; null values are skipped, and
					// a key that throws is logged and skipped without aborting the rest.
					HashMap<String, String> metaData = new HashMap<String, String>();
					Set<String> keySet = b.keySet();
					for (String key : keySet) {
						try{
							Object value = b.get(key);
							if (value != null) {
								metaData.put(key, value.toString());
							}
						}
						catch(Exception e){
							if(DEBUG){
								LogError("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, error: " + e.toString());
							}
						}
					}
					PushNotifacationManager.Instance().createPushNotifacation(metaData);
				} else {
					if (DEBUG) {
						LogWarn( "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
					}
				}
			}
			catch (Throwable e) {
				if(DEBUG){
					LogError("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: "+e.toString());
	            }
	        }
		}else if(receiverTag == ActivityTags.MAIN_ALIVE_PUSH_REMOVE){
			if(DEBUG){
				Log("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");
			}
			
			try{
				Bundle b = intent.getExtras();
				if (b == null){
					if(DEBUG){
						LogWarn("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
					}
				} else{
					// Reads the "PushName" extra, which may be null, and hands it on unchecked.
					String notifName = b.getString("PushName");
					PushNotifacationManager.Instance().removePush(notifName);
				}
			}
			catch(Exception e){
				if(DEBUG){
					LogError("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, error: "+e.toString());
				}
			}
		}
		else if(receiverTag == ActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL){
			if(DEBUG){
				Log("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");
			}
			
			try{
				PushNotifacationManager.Instance().removeAllNotifacation();
			}
			catch(Exception e){
				if(DEBUG){
					LogError("PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, error: "+e.toString());
				}
			}
		}
	}
	

	/**
	 * Marks the intent with tag -1, cancels and drops the pending runnable, finishes the activity,
	 * then kills the whole process.
	 */
	protected void killMe(){

		AndroidUtile.onExit(this);
		
		Intent intent = getIntent();
		if(intent != null){
			intent.putExtra(Utile.ACTIVITY_TAG, -1);
		}
		if(mkFocusTimeout != null && mUnityStartRunable != null) {
			mkFocusTimeout.removeCallbacks(mUnityStartRunable);
		}

		mUnityStartRunable = null;
		
		finish();	
		
		
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Exception e) {
			Log.e(TAG, "killMe, error: "+e.toString());
		}
	}
	
	@SuppressLint("NewApi")
	private void finishAndRemoveNoAvailableTask(){
		// ActivityManager.getAppTasks and AppTask.finishAndRemoveTask require Lollipop, so older
		// devices keep all tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				ActivityManager activityManager = (ActivityManager) NorlarelLuncherActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.AppTask> appProcesses = activityManager.getAppTasks();

				List<ActivityManager.AppTask> removeAppTask = new ArrayList<ActivityManager.AppTask>();

				// Only tasks whose original activity belongs to this package are collected; tasks
				// with a null origActivity are skipped.
				for (ActivityManager.AppTask taskInfo : appProcesses){
					if(taskInfo.getTaskInfo().origActivity != null
							&& taskInfo.getTaskInfo().origActivity.getPackageName().equals(this.getPackageName())){
						removeAppTask.add(taskInfo);
					}
				}
				// keep the last task of this package, finish the others
				for(int i = 0; i < removeAppTask.size() - 1; ++i)
				{
					// With three matching tasks, indices 0 and 1 are finished and index 2 stays;
					// with zero or one match, the loop body never runs.
					try{
						removeAppTask.get(i).finishAndRemoveTask();
					}
					catch(Exception e){
						if(DEBUG){
							LogError("finishAndRemoveNoAvailableTask, finishAndRemoveTask, error: " + e.toString());
						}
					}
				}
			} catch (Exception e) {
				if(DEBUG){
					LogError("finishAndRemoveNoAvailableTask, error: " + e.toString());
				}
			}
		}
	}
	/**
	 * Log helpers prefix each message with TAG and write nothing unless DEBUG is on.
	 */
	private void Log(String log){
		if(DEBUG){
			Log.d(TAG, TAG + ", " + log);
		}		
	}
	
	private void LogWarn(String log){
		if(DEBUG){
			Log.w(TAG, TAG + ", " + log);
		}		
	}
	
	private void LogError(String log){
		if(DEBUG){
			Log.e(TAG, TAG + ", " + log);
		}
	}


	/**
	 * The URI is stored statically. A bundle under NotificationClickReceiver.BUNDLE supplies the
	 * clicked notification's name, defaulting to "", which is passed to the push manager as the
	 * launch notification.
	 */
	private void ParseDeeplink() {
		Intent intent = getIntent();
		if(intent != null) {
			Uri deepLinkUri = intent.getData();
			if (deepLinkUri != null) {
				SetDeepLinkUrl(deepLinkUri.toString());
			}

			Bundle bundle = intent.getBundleExtra(NotificationClickReceiver.BUNDLE);
			if (bundle != null) {
				String name = bundle.getString("name", "");
				if (Utile.isDebug()) {
					Utile.LogDebug(NotificationClickReceiver.TAG, "MobaGameMainActivity, ParseDeeplink, hasExtra: " + name);
				}

				PushNotifacationManager.Instance().setLaunchNotification(name);
			}
		}
	}

	public static String GetDeepLinkUrl() {
		return mDeepLinkUrl;
	}

	/**
	 * A null value is stored as is; only non-null values are logged.
	 */
	public static void SetDeepLinkUrl(String value) {
		if(value != null) {
			Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: " + value);
		}
		mDeepLinkUrl = value;
	}
}
