package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Stand-in for the AppLovin MAX SDK's banner and MREC view (not rebuilt): loadAd loads a plain
 * test ad (a coloured box of the ad's size with its name; a click on it is reported), reported
 * through the listener on the main thread. While auto refresh runs, a new test ad loads every 30 s.
 * While the run setting -Dapplovin.noFill=true holds, no ad fills: loads fail (MAX's NO_FILL, 204).
 */
public class MaxAdView extends FrameLayout {
    private static final long REFRESH_INTERVAL_MS = 30000;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView testAd;
    private final MaxAd ad = new MaxAd() {
    };
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadAd();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public MaxAdView(String adUnitId, Activity activity) {
        this(adUnitId, MaxAdFormat.BANNER, activity);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        this.format = format;
        testAd = new TextView(activity);
        testAd.setText(format == MaxAdFormat.MREC ? "Test MREC ad" : "Test banner ad");
        testAd.setGravity(Gravity.CENTER);
        testAd.setTextColor(Color.WHITE);
        testAd.setBackgroundColor(format == MaxAdFormat.MREC ? 0xFF2E7D32 : 0xFFBF360C);
        testAd.setVisibility(View.INVISIBLE);
        testAd.setOnClickListener(v -> listener.onAdClicked(ad));
        addView(testAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ad's own size: 320x50 dp for a banner, 300x250 dp for an MREC.
        testAd.setMinWidth(AppLovinSdkUtils.dpToPx(activity, format == MaxAdFormat.MREC ? 300 : 320));
        testAd.setMinHeight(AppLovinSdkUtils.dpToPx(activity, format == MaxAdFormat.MREC ? 250 : 50));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (Boolean.getBoolean("applovin.noFill")) {
                System.out.println("max: " + format + " " + adUnitId + " no fill");
                listener.onAdLoadFailed(adUnitId, 204);
                return;
            }
            testAd.setVisibility(View.VISIBLE);
            System.out.println("max: " + format + " " + adUnitId + " loaded");
            listener.onAdLoaded(ad);
        });
    }

    /**
     * Refresh starts only when this is called; MAX banners refresh by default once an ad has
     * loaded.
     */
    public void startAutoRefresh() {
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
    }

    public void stopAutoRefresh() {
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        stopAutoRefresh();
    }
}
