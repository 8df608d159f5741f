package com.fenvabex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A plain message with one button that closes it. showDialog may be called from any thread (the
 * recording thread calls it); the dialog is shown on the activity's main thread.
 */
public class NormalDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_OK_TEXT = "ok_text";

    public static void showDialog(Activity activity, String message, String okText) {
        // Fragments must be shown on the main thread, and callers may be on others.
        activity.runOnUiThread(() -> {
            // The texts go into the arguments, which are kept when the system recreates the
            // fragment; fields would be lost.
            Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, message);
            args.putString(KEY_OK_TEXT, okText);
            NormalDialogFragment dialog = new NormalDialogFragment();
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), "normal_dialog");
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it by
        // default.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(getArguments().getString(KEY_OK_TEXT), null)
                .create();
    }
}
