/*
 * Forwards each received intent to PushNotifacationAlarmService as a wakeful service start. A wake
 * lock therefore holds until the service calls completeWakefulIntent. Errors are only logged.
 */
package com.norlarel.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushNotifacationAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Utile.LogDebug("PushNotifacationAlarmReceiver receive!!!");
    	try {
	        // The component is set on the incoming intent itself, so the service receives the
	        // original extras.
	        ComponentName comp = new ComponentName(context.getPackageName(), PushNotifacationAlarmService.class.getName());
	        // Start the service, keeping the device awake while it is launching.
	        startWakefulService(context, intent.setComponent(comp));
	        // Only an ordered broadcast carries a result code, so it is set to RESULT_OK only in
	        // that case.
	        if (isOrderedBroadcast()) {
	            setResultCode(Activity.RESULT_OK);
	        }
    	}
    	catch(Throwable e) { 
            Utile.LogError(e.toString());
        }
    }
}
