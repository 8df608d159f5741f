/*
 * Shows an XDialog built on the xdialog_default layout with a title, a message and two buttons.
 * Each button prints its which value and then dismisses the dialog itself.
 */
package com.fenvabex.example;

import android.app.Activity;

import com.fenvabex.R;
import com.fenvabex.dialog.XDialog;

/** XDialog's custom-layout form: the default view filled with the Builder's texts; its buttons close it here. */
public class XDialogLayoutExample {
    public static void run(Activity activity) {
        XDialog.newBuilder(activity)
                .setDialogView(R.layout.xdialog_default)
                .setTitle("Custom XDialog")
                .setMessage("Leave the level?")
                .setPositiveButton("Leave", (dialog, which) -> {
                    // Each listener receives the dialog, so it can dismiss it from inside the
                    // click.
                    System.out.println("positive: " + which);
                    dialog.dismiss();
                })
                .setNegativeButton("Stay", (dialog, which) -> {
                    System.out.println("negative: " + which);
                    dialog.dismiss();
                })
                .show();
    }
}
