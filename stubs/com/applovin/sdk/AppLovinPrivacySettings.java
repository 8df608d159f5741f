package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin MAX SDK's privacy settings (not rebuilt): the user's consent is kept
 * in the app's preferences ("applovin_privacy"), false until set.
 */
public class AppLovinPrivacySettings {
    private static final String PREFS = "applovin_privacy";
    private static final String KEY_CONSENT = "has_user_consent";

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CONSENT, hasUserConsent).apply();
        System.out.println("max: user consent " + hasUserConsent);
    }

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }
}
