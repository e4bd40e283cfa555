// Stand-in for the Unity engine's UnityPlayer: it holds the activity that Unity scripts read and,
// instead of handing messages to C# scripts, prints and logs each one (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String line = gameObject + " " + method + " " + text;
        System.out.println("Unity <- " + line);
        Log.i("Unity", line);
    }
}
