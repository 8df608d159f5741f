package com.fenvabex.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvabex.R;

/**
 * The copyright splash over the SDK frame at start (a plain placeholder page); it takes the
 * touches while it shows.
 */
public class CopyrightView extends TextView {
    /**
     * The view adds itself to this parent and removes itself from it.
     */
    private final ViewGroup root;

    public CopyrightView(Activity activity, ViewGroup root) {
        super(activity);
        this.root = root;
        setText("\u00A9 " + activity.getString(R.string.app_name));
        setTextSize(24);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Clickable so that touches stop here instead of reaching the game underneath.
        setClickable(true);
    }

    public void show() {
        // Adding a view that already has a parent throws, so repeated show() calls add it only
        // once.
        if (getParent() == null) {
            root.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void hide() {
        root.removeView(this);
    }
}
