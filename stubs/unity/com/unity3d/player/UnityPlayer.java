package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine, which brings the real UnityPlayer to the plug-in at run time.
 * Only the members the plug-in uses: the host sets currentActivity, and each message to a Unity
 * object is written to Android's log under the tag "Unity".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
