package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's settings (not rebuilt): nothing is set on them here.
 */
public class AppLovinSdkSettings {
}
