package com.fenvabex.ads;

/**
 * 插屏广告
 */
public interface IGameInterstitial {
    void setCDCalculator(CDCalculator calculator);

    void destroyInterstitial();

    /** Starts a load when nothing is cached and no retry is pending. */
    void doCacheCheck();

    /**
     * This is the check to make before showInterstitial.
     */
    boolean isInterstitialReady();

    void showInterstitial();
}
