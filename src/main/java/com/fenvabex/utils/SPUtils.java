/*
 * Wraps one private SharedPreferences file, opened through the module provider's application. Its
 * getters each take a default, and its setters save through apply(), so a write returns before it
 * reaches disk. Each getInstance call builds a new wrapper, but wrappers for the same name read
 * and write the same stored values. The no-argument getInstance uses the file named by
 * DEFAULT_NAME.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

/**
 * The SDK's SharedPreferences: getInstance() is the default file, getInstance(name) a named one.
 */
public class SPUtils {
    private static final String DEFAULT_NAME = "SPUtils";

    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = ModuleProvider.get().getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public String getString(String key) {
        // A key that was never stored reads as the empty string.
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void put(String key, String value) {
        // Each put opens its own editor, so several puts in a row are several separate apply calls
        // rather than one batch.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
