package com.fenvabex.ads;

/**
 * 信息流广告
 */
public interface IGameFeedListAd {
    void destroyFeedListAd();

    void hideFeedListAd();

    /** param: "x|||y", y a fraction of the screen height. */
    void showFeedListAd(String param);
}
