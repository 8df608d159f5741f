package com.fenvabex.ads;

/**
 * 激励视频广告
 */
public interface IGameRewardedAd {
    void destroyRewardedAd();

    /** Starts a load when nothing is cached and no retry is pending. */
    void doCacheCheck();

    /**
     * This is the check to make before showRewardedAd.
     */
    boolean isRewardedAdReady();

    void showRewardedAd();
}
