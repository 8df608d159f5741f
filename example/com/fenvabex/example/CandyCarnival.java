package com.fenvabex.example;

import android.app.Activity;

import org.robolectric.util.ReflectionHelpers;

/**
 * As the build of a game packaged as com.fenvabex.candycarnival (example/talking.txt): from here
 * on the app's package has that name.
 */
public class CandyCarnival {

    public static void run(Activity activity) {
        // The base context's package info supplies getPackageName(); renaming it there changes
        // what every later call on this activity returns.
        Object apk = ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(apk, "mPackageName", "com.fenvabex.candycarnival");
        System.out.println("package: " + activity.getPackageName());
    }
}
