package com.fenvabex.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.fenvabex.modules.ModuleProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    /** Screens at least this much longer than wide (18:9 and up) are "all screen". */
    private static final float ALL_SCREEN_RATIO = 1.97f;

    /** The Google advertising id; "" when Play services can't give it. Not on the main thread. */
    public static String getDeviceIdByGooglePlay(Context context) {
        try {
            // This call blocks. On the main thread it throws, and the catch then returns "".
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id != null ? id : "";
        } catch (Exception e) {
            LogUtils.E("advertising id not available: " + e);
            return "";
        }
    }

    /** The device's own id (Settings.Secure.ANDROID_ID); "" when it has none. */
    public static String getDeviceIdentifiers() {
        String id = Settings.Secure.getString(ModuleProvider.get().getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static boolean isAllScreenDevice() {
        DisplayMetrics dm = ActivityUtils.getScreenMetrics();
        // Taking the long and short sides makes the result the same in either orientation.
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // The check shortSide > 0 avoids dividing by zero on empty metrics. 2160x1080 gives 2.0
        // and counts; 1920x1080 gives 1.78 and does not.
        return shortSide > 0 && (float) longSide / shortSide >= ALL_SCREEN_RATIO;
    }
}
