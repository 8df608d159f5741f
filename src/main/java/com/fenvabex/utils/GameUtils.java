package com.fenvabex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.fenvabex.modules.ModuleProvider;
import com.unity3d.player.UnityPlayer;

public class GameUtils {

    /** A Unity game's player sets its current activity; a Cocos game has none. */
    public static boolean isUnityGame() {
        // This is a static field, so it reads as true only once the Unity player has set it.
        return UnityPlayer.currentActivity != null;
    }

    /** Opens the URL in the app that handles it, from the activity or, without one, the application. */
    public static void openUrl(Activity activity, String url) {
        Context context = activity != null ? activity : ModuleProvider.get().getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity == null) {
            // Starting an activity from the application context needs NEW_TASK; without it the
            // call throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the URL, this only logs and nothing opens.
            Log.w("WJUtilsAndroid", "no app opens " + url);
        }
    }

    /** Keeps a window in the game's full-screen look: sticky immersive, navigation bar hidden. */
    public static void hideWindowNavigationBar(Window window) {
        // A dialog that has no window yet is skipped.
        if (window == null) {
            return;
        }
        // The LAYOUT flags keep the content laid out as if the bars were gone, so it does not
        // jump. With IMMERSIVE_STICKY, bars shown by a swipe hide again by themselves.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
