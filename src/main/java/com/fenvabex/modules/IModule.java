package com.fenvabex.modules;

import android.content.Intent;

/**
 * A part of the SDK that MyApplication creates through ModuleProvider. It gets the application's
 * and the game activity's lifecycle, and every message that the game sends through WJUtils.
 */
public interface IModule {
    void onApplicationCreate();

    void onActivityCreate();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /** Not every module has work at termination. */
    default void onTerminate() {
    }

    /**
     * This is for messages that need no answer. Those that do arrive through
     * onReceiveCppMessageAndReturn.
     */
    void onReceiveCppMessage(int type, String contentAfter);

    /**
     * @return the answer to the game, or null when this module does not handle the type.
     */
    String onReceiveCppMessageAndReturn(int type, String contentAfter);
}
