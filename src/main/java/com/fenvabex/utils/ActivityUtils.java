package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenvabex.modules.ModuleProvider;

public class ActivityUtils {

    /** The whole screen of the game activity (or, before it exists, the application), in pixels. */
    public static DisplayMetrics getScreenMetrics() {
        Activity activity = ModuleProvider.get().getActivity();
        // The application is used before the activity exists, and after it is gone.
        Context context = activity != null ? activity : ModuleProvider.get().getApplication();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, unlike getMetrics, so this is the whole
        // display.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }
}
