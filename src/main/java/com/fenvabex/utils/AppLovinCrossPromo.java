package com.fenvabex.utils;

import com.applovin.sdk.AppLovinSdk;

/**
 * Holds the AppLovin SDK instance made for cross promotion (set by GoogleMaxModule).
 */
public class AppLovinCrossPromo {
    /**
     * It stays null until GoogleMaxModule sets it, so readers must check.
     */
    public static AppLovinSdk sdk;
}
