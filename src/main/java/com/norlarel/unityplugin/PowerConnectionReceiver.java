/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.norlarel.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
