package com.fenvabex.example;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.fenvabex.dialog.PrivacyDialogFragment;

/** The privacy prompt as a game shows it; the callback prints the user's choice (1 agreed, 2 rejected). */
public class PrivacyExample {
    public static void run(Activity activity) {
        // The choice prints only once a later line presses one of the prompt's buttons.
        PrivacyDialogFragment.show(new FragmentManager(activity.getFragmentManager()),
                action -> System.out.println("privacy callback: " + action));
    }
}
