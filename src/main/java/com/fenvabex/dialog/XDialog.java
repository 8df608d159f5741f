/*
 * Wraps a configurable dialog in a DialogFragment. A Builder fills one
 * XDialogController.DialogParams object and hands it to the fragment in create. With no custom
 * layout resource, onCreateDialog returns a native AlertDialog. With one, onCreateView inflates
 * that layout and onViewCreated fills the standard title, message and button views before
 * mOnBindViewListener binds the rest. Button clicks, cancel and dismiss are forwarded to the
 * listeners in the params, with this fragment as the XDialogInterface. Texts and the layout id go
 * into the saved state and are rebuilt in onCreate after recreation.
 */
package com.fenvabex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvabex.R;
import com.fenvabex.utils.GameUtils;

public class XDialog extends DialogFragment implements XDialogInterface {
    /**
     * This is the same object the Builder holds, so Builder setters called after create still
     * change this dialog's settings. Every lifecycle method below dereferences it, so it must be
     * set by setDialogParams or rebuilt in onCreate first.
     */
    private XDialogController.DialogParams dialogParams;

    /**
     * @note 绑定默认View上的数据，包括标题、提示文字、按钮文字、点击事件
     */
    private void bindDefaultView(View rootView) {
        // Each standard id is optional in a custom layout. A view is filled only if present and
        // its text is non-empty; otherwise the layout's own text stays. The click handlers only
        // call the listener, so the dialog stays open unless the listener closes it. The neutral
        // button appears only in the native dialog.
        TextView tv_title = rootView.findViewById(R.id.dialog_title);
        TextView tv_message = rootView.findViewById(R.id.dialog_message);
        TextView tv_positive = rootView.findViewById(R.id.dialog_positive);
        TextView tv_negative = rootView.findViewById(R.id.dialog_negative);

        if (null != tv_title && !TextUtils.isEmpty(dialogParams.mTitle)) {
            tv_title.setText(dialogParams.mTitle);
        }

        if (null != tv_message && !TextUtils.isEmpty(dialogParams.mMessage)) {
            tv_message.setText(dialogParams.mMessage);
        }

        if (null != tv_positive && !TextUtils.isEmpty(dialogParams.mPositiveButtonText)) {
            tv_positive.setText(dialogParams.mPositiveButtonText);
            tv_positive.setOnClickListener(v -> {
                if (null != dialogParams.mPositiveButtonListener) {
                    dialogParams.mPositiveButtonListener.onClick(XDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }

        if (null != tv_negative && !TextUtils.isEmpty(dialogParams.mNegativeButtonText)) {
            tv_negative.setText(dialogParams.mNegativeButtonText);
            tv_negative.setOnClickListener(v -> {
                if (null != dialogParams.mNegativeButtonListener) {
                    dialogParams.mNegativeButtonListener.onClick(XDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }

    }

    /**
     * @return Dialog
     * @note 创建Android原生的AlertDialog
     */
    private Dialog createNativeDialog() {
        // AlertDialog hides any button whose text is null or empty, so unset buttons do not
        // appear. After a button's listener runs, the AlertDialog dismisses itself; which is
        // BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogParams.mContext);
        builder.setTitle(dialogParams.mTitle);

        builder.setMessage(dialogParams.mMessage);

        // positive button
        builder.setPositiveButton(dialogParams.mPositiveButtonText, (dialog, which) -> {
            if (null != dialogParams.mPositiveButtonListener) {
                dialogParams.mPositiveButtonListener.onClick(XDialog.this, which);
            }
        });

        // negative button
        builder.setNegativeButton(dialogParams.mNegativeButtonText, (dialog, which) -> {
            if (null != dialogParams.mNegativeButtonListener) {
                dialogParams.mNegativeButtonListener.onClick(XDialog.this, which);
            }
        });

        // Neutral button
        builder.setNeutralButton(dialogParams.mNeutralButtonText, (dialog, which) -> {
            if (null != dialogParams.mNeutralButtonListener) {
                dialogParams.mNeutralButtonListener.onClick(XDialog.this, which);
            }
        });

        return builder.create();
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    private void setDialogParams(XDialogController.DialogParams params) {
        this.dialogParams = params;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window starts non-focusable; onStart clears the flag only after hiding the
        // navigation bar. This keeps the dialog from taking focus while the bars are still
        // showing.
        Window window = getDialog().getWindow();
        if (null != window) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs only when the dialog is cancelable and is cancelled by back press or an outside
        // touch; onDismiss follows it.
        if (null != dialogParams.mOnCancelListener) {
            dialogParams.mOnCancelListener.onCancel(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == dialogParams) {
            // Recreated by the system (rotation, process restore): the settings come back from the
            // saved state; the listeners can't be saved, so none is called.
            dialogParams = new XDialogController.DialogParams(getActivity());
            // savedInstanceState is read without a null check, so reaching this branch assumes a
            // restored fragment rather than one created without the Builder.
            dialogParams.mTitle = savedInstanceState.getString("title");
            dialogParams.mMessage = savedInstanceState.getString("message");
            dialogParams.mPositiveButtonText = savedInstanceState.getCharSequence("positive");
            dialogParams.mNegativeButtonText = savedInstanceState.getCharSequence("negative");
            dialogParams.mNeutralButtonText = savedInstanceState.getCharSequence("neutral");
            // Defaults to 0 when the key is missing, which selects the native dialog in
            // onCreateDialog.
            dialogParams.customViewResId = savedInstanceState.getInt("view");
            // super.onCreate has already restored the cancelable flag from saved state, so
            // isCancelable() reports the value chosen before recreation.
            dialogParams.mCancelable = isCancelable();
        }
        setCancelable(dialogParams.mCancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Zero or negative means no custom layout. Example: never calling setDialogView, or
        // passing 0, gives the AlertDialog. A layout id gives the plain Dialog from super, whose
        // content comes from onCreateView.
        if (dialogParams.customViewResId <= 0) {
            return createNativeDialog();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (dialogParams.customViewResId > 0) {
            return inflater.inflate(dialogParams.customViewResId, container, false);
        }
        // For the native dialog this returns no view, so onViewCreated is not called and
        // bindDefaultView never runs; the AlertDialog holds its own content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != dialogParams.mOnDismissListener) {
            dialogParams.mOnDismissListener.onDismiss(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The tag and all listeners are not written,
        // so only these six values come back after recreation.
        outState.putString("title", dialogParams.mTitle);
        outState.putString("message", dialogParams.mMessage);
        outState.putCharSequence("positive", dialogParams.mPositiveButtonText);
        outState.putCharSequence("negative", dialogParams.mNegativeButtonText);
        outState.putCharSequence("neutral", dialogParams.mNeutralButtonText);
        outState.putInt("view", dialogParams.customViewResId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (null != window) {
            GameUtils.hideWindowNavigationBar(window);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != view) {
            // 绑定默认布局的数据
            bindDefaultView(view);
            // Custom binding runs after the defaults, so it can replace any text or click handler
            // set there.
            if (null != dialogParams.mOnBindViewListener) {
                dialogParams.mOnBindViewListener.onBindView(view);
            }
        }
    }

    public static class Builder { // 构建者模式
        private XDialogController.DialogParams dialogParams;

        public Builder(Activity activity) {
            this.dialogParams = new XDialogController.DialogParams(activity);
            // Default tag used by show unless setDialogTag replaces it.
            this.dialogParams.tag = "dialogTag";
        }

        public XDialog create() {
            XDialog dialog = new XDialog();
            dialog.setDialogParams(dialogParams);
            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.dialogParams.mCancelable = cancelable;
            return this;
        }

        public Builder setDialogTag(String tag) {
            this.dialogParams.tag = tag;
            return this;
        }

        public Builder setDialogView(int dialogViewResId) {
            this.dialogParams.customViewResId = dialogViewResId;
            return this;
        }

        public Builder setMessage(String message) {
            this.dialogParams.mMessage = message;
            return this;
        }

        public Builder setNegativeButton(int text, XDialogInterface.OnClickListener listener) {
            // The resource overloads resolve the text right away, through the activity passed to
            // the Builder's constructor.
            this.dialogParams.mNegativeButtonText = this.dialogParams.mContext.getText(text);
            this.dialogParams.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, XDialogInterface.OnClickListener listener) {
            this.dialogParams.mNegativeButtonText = text;
            this.dialogParams.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int text, XDialogInterface.OnClickListener listener) {
            this.dialogParams.mNeutralButtonText = this.dialogParams.mContext.getText(text);
            this.dialogParams.mNeutralButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, XDialogInterface.OnClickListener listener) {
            this.dialogParams.mNeutralButtonText = text;
            this.dialogParams.mNeutralButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, XDialogInterface.OnClickListener listener) {
            this.dialogParams.mPositiveButtonText = this.dialogParams.mContext.getText(text);
            this.dialogParams.mPositiveButtonListener = listener;
            return this;
        }

        /**
         * @note 正向按钮文字以及点击事件
         */
        public Builder setPositiveButton(CharSequence text, XDialogInterface.OnClickListener listener) {
            this.dialogParams.mPositiveButtonText = text;
            this.dialogParams.mPositiveButtonListener = listener;
            return this;
        }

        /**
         * @note 默认标题，传入标题文字即可
         */
        public Builder setTitle(String title) {
            this.dialogParams.mTitle = title;
            return this;
        }

        /**
         * Shows through the fragment manager held in the params, under the current tag. It returns
         * the dialog so the caller can dismiss it later.
         */
        public XDialog show() {
            XDialog dialog = create();
            dialog.show(this.dialogParams.fragmentManager, this.dialogParams.tag);
            return dialog;
        }
    }

}
