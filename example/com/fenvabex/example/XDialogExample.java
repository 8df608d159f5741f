package com.fenvabex.example;

import android.app.Activity;

import com.fenvabex.dialog.XDialog;

/** XDialog's native form: an AlertDialog with a title, a message and two buttons. */
public class XDialogExample {
    public static void run(Activity activity) {
        // No dismiss in the listeners, since an AlertDialog's own buttons close it.
        XDialog.newBuilder(activity)
                .setTitle("Native XDialog")
                .setMessage("Save your progress?")
                .setPositiveButton("Save", (dialog, which) -> System.out.println("positive: " + which))
                .setNegativeButton("Skip", (dialog, which) -> System.out.println("negative: " + which))
                .show();
    }
}
