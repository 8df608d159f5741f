package com.fenvabex.example;

import android.app.Activity;
import android.app.Instrumentation;

/** The system ends the game activity (the user left it): pause, stop and destroy. */
public class DestroyGame {
    public static void run(Activity activity) {
        Instrumentation instrumentation = new Instrumentation();
        // Finishing first makes isFinishing() true during the callbacks. Pause, stop and destroy
        // then follow in the system's order, so MyApplication passes pause and destroy to the
        // modules.
        activity.finish();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        System.out.println("destroyed " + activity.getClass().getSimpleName());
    }
}
