/*
 * At start-up the application stores itself on the shared ModuleProvider, reads the channel and
 * version name, and asks the provider for four modules by class. It then sorts them and calls
 * onApplicationCreate on each. A lifecycle callback makes the game activity the first one created
 * while the provider holds none, and forwards its create, resume, pause and destroy to the modules
 * in the provider's order; other activities reach no module. On destroy the provider's activity is
 * cleared, so the next activity created becomes the game activity. onTerminate tells the modules
 * before calling the superclass.
 */
package com.fenvabex;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvabex.googlemax.GoogleMaxModule;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.modules.TalkingModule;
import com.fenvabex.utils.MetaDataUtils;

/**
 * The game's Application: creates the modules and hands them the game activity's lifecycle. The
 * first activity created while none is current is the game activity.
 */
public class MyApplication extends Application {
    /**
     * Read once at start from the FENVABEX_CHANNEL metadata value.
     */
    public String currentChannel;
    /**
     * Empty when the package manager does not find this package.
     */
    public String versionName;

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        ModuleProvider provider = ModuleProvider.get();
        provider.application = this;
        // A handler on the main looper, shared through getMainHandler.
        mainHandler = new Handler(Looper.getMainLooper());

        currentChannel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        // The return values are not kept; only the provider's collection, sorted next, is used
        // below.
        provider.getGameModule(MainModule.class);
        provider.getGameModule(TalkingModule.class);
        provider.getGameModule(MoreGameModule.class);
        provider.getGameModule(GoogleMaxModule.class);
        provider.sortModulesMap();
        for (IModule module : provider.getGameModules()) {
            module.onApplicationCreate();
        }

        // Registered last, after every module has had onApplicationCreate.
        registerActivityLifecycleCallbacks(new GameActivityCallbacks());
    }

    @Override
    public void onTerminate() {
        for (IModule module : ModuleProvider.get().getGameModules()) {
            module.onTerminate();
        }
        super.onTerminate();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public String getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Read from metadata on each call, unlike the channel stored at start.
     */
    public String getCurrentUmengChannel() {
        return MetaDataUtils.getStringValue("UMENG_CHANNEL");
    }

    private static class GameActivityCallbacks implements ActivityLifecycleCallbacks {
        private boolean isGameActivity(Activity activity) {
            // An identity check against the provider's current game activity, so the SDK's
            // activities opened over the game do not reach the modules.
            return activity == ModuleProvider.get().activity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        // After the activity's own onCreate, so the game view is its content.
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            ModuleProvider provider = ModuleProvider.get();
            // Only the first activity created while none is current becomes the game activity;
            // later activities return here.
            if (provider.activity != null) {
                return;
            }
            provider.activity = activity;
            for (IModule module : provider.getGameModules()) {
                module.onActivityCreate();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isGameActivity(activity)) {
                for (IModule module : ModuleProvider.get().getGameModules()) {
                    module.onActivityResume();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (isGameActivity(activity)) {
                for (IModule module : ModuleProvider.get().getGameModules()) {
                    module.onActivityPause();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isGameActivity(activity)) {
                for (IModule module : ModuleProvider.get().getGameModules()) {
                    module.onActivityDestroy();
                }
                // Cleared after the modules are told, so the activity is still current during
                // their onActivityDestroy.
                ModuleProvider.get().activity = null;
            }
        }
    }
}
