package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the AppLovin MAX SDK (not rebuilt): what its interstitial and rewarded ads share.
 * loadAd loads a plain test ad, reported through the listener on the main thread; showAd shows it
 * as a full-screen dialog with its name and Close, which ends it. An ad shows once, then needs a
 * new load.
 */
abstract class FullscreenTestAd {
    final MaxAd ad = new MaxAd() {
    };
    private final String adUnitId;
    private final Activity activity;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private Dialog dialog;

    FullscreenTestAd(String adUnitId, Activity activity, String name) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.name = name;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            loaded = true;
            System.out.println("max: " + name + " " + adUnitId + " loaded");
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return loaded;
    }

    public void showAd() {
        if (!loaded) {
            listener.onAdDisplayFailed(ad, -1);
            return;
        }
        loaded = false;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(0xFF37474F);
        TextView label = new TextView(activity);
        label.setText("Test " + name + " ad");
        label.setTextColor(Color.WHITE);
        label.setOnClickListener(v -> listener.onAdClicked(ad));
        content.addView(label);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> close());
        content.addView(close);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(content);
        dialog.show();
        listener.onAdDisplayed(ad);
        onShown();
    }

    private void close() {
        dialog.dismiss();
        dialog = null;
        onClosed();
        listener.onAdHidden(ad);
    }

    /** Right after the ad is displayed. */
    void onShown() {
    }

    /** When the user closes the ad, before it is reported hidden. */
    void onClosed() {
    }

    public void destroy() {
        destroyed = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
