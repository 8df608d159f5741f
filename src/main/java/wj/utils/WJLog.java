/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package wj.utils;

import android.util.Log;

public class WJLog {
    private static final String TAG = "WJUtilsAndroid";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
