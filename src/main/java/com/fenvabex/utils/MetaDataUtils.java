/*
 * Reads the manifest meta-data afresh from the PackageManager on every call, turning a missing
 * bundle or package into an empty one so that each getter returns its default.
 */
package com.fenvabex.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvabex.modules.ModuleProvider;

/**
 * The application's meta-data from the manifest.
 */
public class MetaDataUtils {

    private static Bundle getMetaData() {
        try {
            android.app.Application app = ModuleProvider.get().getApplication();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /** The value as text, numbers included; "" when missing. */
    public static String getStringValue(String name) {
        Object value = getMetaData().get(name);
        return value != null ? String.valueOf(value) : "";
    }

    public static boolean getBooleanValue(String name) {
        // False when missing, and also when the value is stored as another type, such as the text
        // "true".
        return getMetaData().getBoolean(name, false);
    }
}
