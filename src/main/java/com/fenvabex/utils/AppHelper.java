package com.fenvabex.utils;

import android.app.Activity;
import android.os.Process;

import com.fenvabex.modules.ModuleProvider;

public class AppHelper {

    /** Closes the game activity and ends the app's process. */
    public static void exitApp() {
        Activity activity = ModuleProvider.get().getActivity();
        if (activity != null) {
            activity.finish();
        }
        // finish alone would leave the process running. killProcess ends it at once, so the
        // activity's onDestroy may never run.
        Process.killProcess(Process.myPid());
    }
}
