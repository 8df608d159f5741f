package com.fenvabex.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

/**
 * Holds what XDialog.Builder sets and XDialog reads.
 */
public class XDialogController {

    public static class DialogParams {
        /**
         * The context and the fragment manager come from the same activity. The other fields stay
         * package-visible so XDialog can read them.
         */
        final Context mContext;
        final FragmentManager fragmentManager;
        String tag;
        String mTitle;
        String mMessage;
        CharSequence mPositiveButtonText;
        CharSequence mNegativeButtonText;
        CharSequence mNeutralButtonText;
        XDialogInterface.OnClickListener mPositiveButtonListener;
        XDialogInterface.OnClickListener mNegativeButtonListener;
        XDialogInterface.OnClickListener mNeutralButtonListener;
        XDialogInterface.OnCancelListener mOnCancelListener;
        XDialogInterface.OnDismissListener mOnDismissListener;
        XDialogInterface.OnBindViewListener mOnBindViewListener;
        // A dialog can be closed with back unless the Builder says otherwise.
        boolean mCancelable = true;
        // 0: the native AlertDialog; a layout id: that layout.
        int customViewResId;

        /**
         * The FragmentManager is taken once here, so the activity must outlive the dialog's use.
         */
        public DialogParams(Activity activity) {
            mContext = activity;
            fragmentManager = activity.getFragmentManager();
        }
    }
}
