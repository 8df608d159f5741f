package com.fenvabex.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.fenvabex.utils.GameUtils;

/**
 * Base of the SDK's dialog fragments: their window keeps the game's full-screen look, as every
 * dialog the SDK shows does, and shows only what their layout draws.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment shows no dialog.
        if (dialog != null && dialog.getWindow() != null) {
            // The transparent background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            GameUtils.hideWindowNavigationBar(dialog.getWindow());
        }
    }
}
