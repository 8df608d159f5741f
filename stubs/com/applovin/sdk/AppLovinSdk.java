package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin MAX SDK (not rebuilt): no network, no mediation. initializeSdk reports
 * at once (on the main thread) with a configuration whose consent state the run sets
 * (AppLovinSdkConfiguration); the variable service answers what the run sets. Prints what a
 * reader of the run needs as "max: ...".
 */
public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinVariableService variableService = new AppLovinVariableService();
    private String userIdentifier;

    /** The app's SDK, made once. */
    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** An SDK of its own for another SDK key. */
    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk();
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
                System.out.println("max: initialised, consent " + configuration.getConsentDialogState());
                listener.onSdkInitialized(configuration);
            }
        });
    }

    /**
     * The provider is ignored here; the MAX SDK records it.
     */
    public void setMediationProvider(String mediationProvider) {
    }

    /**
     * Only prints here; the MAX SDK opens its debugger screen.
     */
    public void showMediationDebugger() {
        System.out.println("max: mediation debugger");
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        System.out.println("max: user id " + userIdentifier);
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public AppLovinVariableService getVariableService() {
        return variableService;
    }
}
