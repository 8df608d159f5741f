package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Stand-in for the AppLovin MAX SDK's rewarded video (not rebuilt): a plain full-screen test ad
 * (FullscreenTestAd) whose video starts when shown and is watched to the end when closed, which
 * earns the reward (amount 1).
 */
public class MaxRewardedAd extends FullscreenTestAd {

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, "rewarded video");
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // A new ad on each call, unlike MAX, which keeps one per ad unit.
        return new MaxRewardedAd(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onShown() {
        ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
    }

    @Override
    void onClosed() {
        MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
        rewardedListener.onRewardedVideoCompleted(ad);
        rewardedListener.onUserRewarded(ad, () -> 1);
    }
}
