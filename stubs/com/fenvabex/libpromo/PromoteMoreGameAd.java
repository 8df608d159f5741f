package com.fenvabex.libpromo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the maker's promo ad library (not rebuilt): the more-games ad. loadAd makes it
 * ready at once. The button is a plain "More Games" button in the top right corner of the game's
 * view (the placement parameters are not read); it opens the page. show opens a full-screen page
 * with a Close button, reporting onShown, and onClose when the page closes.
 */
public class PromoteMoreGameAd {
    private static PromoteMoreGameAd instance;
    private final Activity activity;
    private IPromoteAdListener listener = new IPromoteAdListener.PromoteAdDefaultListener();
    private boolean loaded;
    private Button button;
    private Dialog page;

    private PromoteMoreGameAd(Activity activity) {
        this.activity = activity;
    }

    public static void initMoreGameAd(Activity activity) {
        instance = new PromoteMoreGameAd(activity);
    }

    public static PromoteMoreGameAd getInstance() {
        return instance;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setPromoteAdListener(IPromoteAdListener listener) {
        this.listener = listener;
    }

    public void showMoreGameButton(String params) {
        if (button == null) {
            button = new Button(activity);
            button.setText("More Games");
            button.setBackgroundColor(Color.rgb(255, 152, 0));
            button.setTextColor(Color.BLACK);
            button.setOnClickListener(v -> show());
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        button.setVisibility(View.VISIBLE);
    }

    public void hideMoreGameButton() {
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (!loaded || page != null) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(255, 243, 224));
        TextView title = new TextView(activity);
        title.setText("More Games");
        title.setTextColor(Color.BLACK);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        Button close = new Button(activity);
        close.setText("Close");
        layout.addView(close);

        page = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        page.setContentView(layout);
        close.setOnClickListener(v -> page.dismiss());
        page.setOnDismissListener(d -> {
            page = null;
            listener.onClose();
        });
        page.show();
        listener.onShown();
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (page != null) {
            page.dismiss();
        }
        if (button != null) {
            ((ViewGroup) button.getParent()).removeView(button);
            button = null;
        }
    }
}
