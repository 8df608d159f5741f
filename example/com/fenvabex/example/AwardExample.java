package com.fenvabex.example;

import android.app.Activity;

import wj.utils.WJAwardDialog;

/** The full-screen award page; its callback prints the action tag when it closes. */
public class AwardExample {
    public static void run(Activity activity) {
        // The callback runs only when the award page closes, so nothing prints until a later
        // script line closes it.
        WJAwardDialog.show(activity, "https://award.example/daily", "Daily Award", 42,
                actionTag -> System.out.println("award closed, action tag " + actionTag));
    }
}
