package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (not rebuilt). In a Unity game the engine sets
 * currentActivity to the game activity; UnitySendMessage records and prints what the game's C#
 * side would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "gameObject.method(message)". */
    public static final java.util.List<String> sent = new java.util.ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        sent.add(line);
        Log.d("UnityPlayer", line);
        System.out.println("unity: " + line);
    }
}
