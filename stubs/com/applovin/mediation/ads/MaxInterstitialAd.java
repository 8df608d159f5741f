package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the AppLovin MAX SDK's interstitial (not rebuilt): a plain full-screen test ad
 * (FullscreenTestAd).
 */
public class MaxInterstitialAd extends FullscreenTestAd {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, "interstitial");
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
