package com.norlarel.unityplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Local push notifications: one alarm per name, fired to PushNotifacationAlarmReceiver, which hands
 * the name, title and body on to PushNotifacationAlarmService. The scheduled names are kept in
 * SharedPreferences so that removeAllNotifacation still finds them after the process was killed.
 */
public class PushNotifacationManager {

	private static final String PREFS = "pushnotifacation";
	private static final String NAMES = "names";

	private static PushNotifacationManager sInstance = null;
	private Context mContext = null;
	private String mLaunchNotification = "";

	public static PushNotifacationManager Instance() {
		if (sInstance == null) {
			sInstance = new PushNotifacationManager();
		}
		return sInstance;
	}

	public void Init(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * metaData holds the extras of the tag 30001 intent: PushName, PushTitle, PushBody and
	 * PushDelay (seconds from now).
	 */
	public void createPushNotifacation(HashMap<String, String> metaData) {
		String name = metaData.get("PushName");
		long delay = Long.parseLong(metaData.get("PushDelay"));
		Intent intent = alarmIntent(name);
		intent.putExtra("name", name);
		intent.putExtra("title", metaData.get("PushTitle"));
		intent.putExtra("body", metaData.get("PushBody"));
		// FLAG_UPDATE_CURRENT with the same name gives the same PendingIntent, so set replaces
		// an earlier alarm of that name.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, pi);

		Set<String> names = getNames();
		names.add(name);
		saveNames(names);
		Utile.LogDebug("createPushNotifacation, name: " + name + ", delay: " + delay);
	}

	public void removePush(String name) {
		if (name == null) {
			return;
		}
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, alarmIntent(name), PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			getAlarmManager().cancel(pi);
			pi.cancel();
		}
		Set<String> names = getNames();
		names.remove(name);
		saveNames(names);
	}

	public void removeAllNotifacation() {
		for (String name : getNames()) {
			removePush(name);
		}
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public void setLaunchNotification(String name) {
		mLaunchNotification = name;
	}

	/**
	 * The name of the notification that opened the game, "" when none did.
	 */
	public static String getLaunchNotification() {
		return Instance().mLaunchNotification;
	}

	private Intent alarmIntent(String name) {
		Intent intent = new Intent(mContext, PushNotifacationAlarmReceiver.class);
		intent.setData(Uri.fromParts("push", name, null));
		return intent;
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	private Set<String> getNames() {
		return new HashSet<String>(mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getStringSet(NAMES, new HashSet<String>()));
	}

	private void saveNames(Set<String> names) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putStringSet(NAMES, names);
		editor.commit();
	}
}
