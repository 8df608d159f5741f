package com.fenvabex.googlemax;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import wj.utils.WJLog;

/**
 * Helpers shared by GoogleMaxModule and the LBMax* ads.
 */
public class LBMaxUtil {

    /** True for a debuggable build (android:debuggable), which opens the MAX mediation debugger. */
    public static boolean isApkInDebug(Context context) {
        // This tests the FLAG_DEBUGGABLE bit of the application flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void maxLogDebug(String message) {
        // The prefix groups mediation lines in WJLog's output.
        WJLog.LOGD("AppLovin Max Mediation - " + message);
    }
}
