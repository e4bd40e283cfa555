/*
 * Turns each push intent into a stored copy of its payload and, when the app is not in the
 * foreground, into a notification. IntentService handles queued intents one at a time on a worker
 * thread. GCM data messages are converted to JSON and saved in shared preferences, and their title
 * and body come from the "aps" entry. Other intents supply name, title and body extras directly.
 * Each notification shows the bodies collected since the last reset, joined by newlines, along
 * with a count. onStartCommand clears the text and count on every start request.
 */
package com.norlarel.unityplugin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifacationAlarmService extends IntentService {
	/**
	 * Running count and text for the notifications built since the last reset. They are static, so
	 * they persist for the life of the process.
	 */
	private static int notificationId = 0;
	private static String notifacationText = "";
	
	public PushNotifacationAlarmService()
	{
		super("PushNotifacationAlarmService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		resetNotifacation();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	private void resetNotifacation(){
		notificationId = 0;
		notifacationText = "";
	}

	/**
	 * Returns true when a process named after the package, or after that name plus
	 * ":UnityKillsMe", has foreground importance; the loop stops at the first match.
	 */
	public boolean isAppOnForeground(String packageName){
		boolean ret1 = false;
		boolean ret2 = false;
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses != null) {
				for (RunningAppProcessInfo appProcess : appProcesses) {
					if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						ret1 = true;
						break;
				    }
					if (appProcess.processName.equals(packageName+":UnityKillsMe") && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						ret2 = true;
						break;
				    }
				}
			}
		}
		return ret1 || ret2;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try{
			Context context = getApplicationContext();
			if (context == null || intent == null)
				return;

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE); 
			if (notificationManager == null)
				return;
			
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// getMessageType separates GCM data messages ("gcm") from other intents, which take
			// the else branch.
			String messageType =  gcm.getMessageType(intent);
			String packageName = context.getPackageName();
			boolean isInForeground = isAppOnForeground(packageName);

			String name = "";
			String title = "";
			String content = "";

			if ("gcm".equals(messageType)){
				JSONObject sendJson = new JSONObject();
				Set<String> keys = extras.keySet();
				// Each extra becomes a JSON object, a JSON array or a plain string, tried in that
				// order. For example, "{\"a\":1}" nests as an object, "[1]" as an array and "hi"
				// stays a string.
				for (String key:keys){
					try{
						String stringData = extras.getString(key);
						boolean isStringData = false;
						try {
							JSONObject json = new JSONObject(stringData);
							sendJson.put(key, json);
							isStringData = true;
						} catch (Exception e) {}

						if (!isStringData) {
							try {
								JSONArray jarray = new JSONArray(stringData);
								sendJson.put(key, jarray);
								isStringData = true;
							} catch (Exception e) {}
						}

						if (!isStringData) {
							sendJson.put(key, stringData);
						}
					} catch (JSONException e) {}
				}
				
				// The payload is stored even when no notification follows, overwriting the
				// previous one; commit writes it synchronously.
				SharedPreferences sharedPreferences = getSharedPreferences("remotenotifacation",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("remotenotifacation", sendJson.toString());
				editor.commit();

				// on foreground, skip notify
				if (isInForeground) {
					// Clears the running count and text, so the next background notification
					// starts fresh.
					resetNotifacation();
					return;
				}


				try{
					// Missing alert or title keys fall back to default text. A missing or invalid
					// "aps" entry leaves both empty, which stops the method before it notifies.
					JSONObject aps = new JSONObject(sendJson.getString("aps"));
					if (aps.has("alert"))
						content = aps.getString("alert");
					else
						content = "default body";

					if (aps.has("title"))
						title = aps.getString("title");
					else
						title = "default title";
				}
				catch(Exception e){}
			}else{
				// name is passed on to the click handler through the click intent's bundle.
				name = extras.getString("name");
				title = extras.getString("title");
				content = extras.getString("body");
			}

			// A foreground app, a missing title or body, or a title or body of only whitespace
			// produces no notification and leaves the counter unchanged.
			if (isInForeground
			|| content == null
			|| content.length() == 0
			|| title == null
			|| title.length() == 0) 
			return ;

			String tempStr = title.replaceAll("\\s+", "");
			if(tempStr == null || tempStr.length() == 0)
				return ;

			tempStr = content.replaceAll("\\s+", "");
			if(tempStr == null || tempStr.length() == 0)
				return ;

			notificationId++;
			
			// Bodies accumulate with newline separators: after "A" and then "B" the text is "A\nB"
			// and the count is 2.
			if (notifacationText.length() > 0){
				notifacationText = notifacationText+"\n";
				notifacationText = notifacationText+content;
			}else{
				notifacationText = content;
			}

			// The small icon is the drawable resource named "not", looked up by name; the result
			// is 0 if no such resource exists.
			int icon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
			Intent clickIntent = new Intent(this, NotificationClickReceiver.class);
			clickIntent.setAction("notification_clicked");
			clickIntent.putExtra(NotificationClickReceiver.TYPE, 1024);
			Bundle pbundle = new Bundle();
			pbundle.putString("name", name);
			clickIntent.putExtra(NotificationClickReceiver.BUNDLE, pbundle);
			// Uses the millisecond clock cast to int as the notification id, so each post appears
			// as a separate notification rather than replacing the last one.
			int uniqueNotificationId = (int) System.currentTimeMillis();
			// The id is also the request code, so each notification keeps its own "name".
			PendingIntent pendingClickIntent = PendingIntent.getBroadcast(this, uniqueNotificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// make notify
			Utile.LogDebug("--- notificationId ---"+notificationId);
			// Posts under one group key, with setNumber showing the running count and BigTextStyle
			// showing all the accumulated text.
			NotificationCompat.Builder nBuilder=new NotificationCompat.Builder(this);
			nBuilder.setContentIntent(pendingClickIntent)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(notifacationText) 
					.setTicker(title)
					.setSmallIcon(icon)
					.setGroup("_NOTIFACATIONS_")
					.setNumber(notificationId)
					.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(notifacationText))
					.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			notificationManager.notify(uniqueNotificationId, nBuilder.build());
		}
		catch (Throwable e) {
			// Errors are swallowed and logged only when Utile.isDebug() is true.
			if (Utile.isDebug())
				Utile.LogDebug("PushNotifacationAlarmService, error: " + e.toString());
		}
		finally {
			// Releases the wake lock that PushNotifacationAlarmReceiver took for this intent.
			PushNotifacationAlarmReceiver.completeWakefulIntent(intent);
		}
	}
}
