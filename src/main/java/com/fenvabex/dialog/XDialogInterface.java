package com.fenvabex.dialog;

import android.view.View;

/**
 * What XDialog hands its listeners: the dialog, which a listener may dismiss (the custom-layout
 * form does not close by itself), and the listener types that XDialogController.DialogParams holds.
 */
public interface XDialogInterface {
    /**
     * Listeners get this instead of the fragment, so they can close the dialog without holding
     * onto it.
     */
    void dismiss();

    interface OnClickListener {
        void onClick(XDialogInterface dialog, int which);
    }

    interface OnCancelListener {
        void onCancel(XDialogInterface dialog);
    }

    interface OnDismissListener {
        void onDismiss(XDialogInterface dialog);
    }

    interface OnBindViewListener {
        void onBindView(View view);
    }
}
