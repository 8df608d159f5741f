package com.fenvabex.example;

import android.app.Activity;

import java.util.Map;
import java.util.TreeMap;

/**
 * What the game reads from its player prefs (<package>.v2.playerprefs), such as the remote config
 * that GoogleMaxModule copies there.
 */
public class PlayerPrefsExample {
    public static void run(Activity activity) {
        // Mode 0 is private. A TreeMap sorts the keys, so the printed order is the same each run.
        Map<String, ?> prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0).getAll();
        System.out.println("player prefs: " + new TreeMap<>(prefs));
    }
}
