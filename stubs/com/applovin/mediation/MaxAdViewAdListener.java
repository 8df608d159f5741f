package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's banner and MREC listener (not rebuilt).
 */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
