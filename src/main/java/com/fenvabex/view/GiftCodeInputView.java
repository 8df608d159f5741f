/*
 * A single-line, centered, monospace field for a gift code of CODE_LENGTH characters. Input
 * filters turn typed letters into capitals and stop the text at that length. A text watcher calls
 * the listener with the text whenever an edit leaves it at full length. The field takes focus as
 * soon as it is attached to a window.
 */
package com.fenvabex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Entry of a gift code of CODE_LENGTH characters, shown in capitals; the OnCompleteListener gets
 * the whole code once every character is entered.
 */
public class GiftCodeInputView extends EditText {
    public static final int CODE_LENGTH = 8;

    public interface OnCompleteListener {
        void onComplete(String content);
    }

    private OnCompleteListener onCompleteListener;

    public GiftCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.MONOSPACE);
        setTextColor(0xFF212121);
        setLetterSpacing(0.3f);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps runs before LengthFilter, so pasting "abcdefghij" into the empty field yields
        // "ABCDEFGH".
        setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves the text at full length; for example, replacing
                // one selected character of a complete code calls the listener again. A completion
                // that happens while no listener is set is dropped.
                if (s.length() == CODE_LENGTH && onCompleteListener != null) {
                    onCompleteListener.onComplete(s.toString());
                }
            }
        });
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }
}
