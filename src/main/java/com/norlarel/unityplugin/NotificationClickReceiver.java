/*
 * Broadcast receiver for local-notification actions. For "notification_clicked" it finds this
 * package's launcher activity and starts it in a new task, with the notification name in a bundle
 * under BUNDLE, where NorlarelLuncherActivity.ParseDeeplink reads it. "notification_cancelled" is
 * only logged.
 */
package com.norlarel.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationClickReceiver extends BroadcastReceiver {

    public final static String TAG = "NotificationClickReceiver";
    public final static String TYPE = "type";

    /**
     * Extras key shared with NorlarelLuncherActivity, which reads the "name" entry from the bundle
     * stored under it.
     */
    public final static String BUNDLE = TAG + "-bundle";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Replacing a null action with "" lets the equals checks below run without a null check.
        if (action == null) {
            action = "";
        }

        // Used only in the log line; -1 when the extra is absent.
        int type = intent.getIntExtra(TYPE, -1);
        //如果本地通知带有额外属性，可以通过bundle获取extra数据
        String notifName = "";

        Bundle bundle = intent.getBundleExtra(BUNDLE);
        if(bundle != null){
            notifName = bundle.getString("name");
            if(notifName == null){
                notifName = "";
            }
        }


        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "onReceive, action: " + action + ", type: " + type + ", name: " + notifName);

        }

        if(action.equals("notification_clicked")) {
            if(Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive, notification_clicked");
            }

            try {
                Context appContext = context.getApplicationContext();
                String packageName = appContext.getPackageName();
                Intent openIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; the resulting exception is caught below.
                String activityName = openIntent.getComponent().getClassName();

                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed to start an activity from a receiver context;
                // RESET_TASK_IF_NEEDED brings an existing task forward in its launch state.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ComponentName cn = new ComponentName(packageName, activityName);
                launchIntent.setComponent(cn);

                // Only the name is copied into a fresh bundle, so other keys of the incoming
                // bundle are not passed on.
                Bundle nameBundle = new Bundle();
                nameBundle.putString("name", notifName);
                launchIntent.putExtra(BUNDLE, nameBundle);

                context.startActivity(launchIntent);
            }
            catch(Exception e){

                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "onReceive, notification_clicked, error: " + e.toString());
                }
            }
        }
        else if(action.equals("notification_cancelled")){

            if(Utile.isDebug()){
                Utile.LogDebug(TAG, "onReceive, notification_cancelled");
            }
        }
    }
}
