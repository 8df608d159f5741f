/*
 * Shows a short toast with the application context. On the main looper the toast runs at once;
 * from any other thread it is posted to the main looper, where toasts posted this way appear in
 * call order.
 */
package com.fenvabex.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvabex.modules.ModuleProvider;

/**
 * Short toasts from any thread; they are shown on the main thread.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(ModuleProvider.get().getApplication().getString(resId));
    }

    public static void show(String text) {
        Runnable toast = () -> Toast.makeText(ModuleProvider.get().getApplication(), text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
