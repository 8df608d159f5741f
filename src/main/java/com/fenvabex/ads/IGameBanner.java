package com.fenvabex.ads;

/**
 * Banner广告
 */
public interface IGameBanner {
    /**
     * The banner keeps the calculator it is given here.
     */
    void setCDCalculator(CDCalculator cdCalculator);

    /** config: comma separated, the third field is the vertical position (-1 top, -2 bottom). */
    void showBanner(String config);

    void hideBanner();

    void destroyBanner();
}
