/*
 * Presents several banner sources as one IGameBanner. Child banners are registered by key and all
 * share one CDCalculator built from the banner show interval. Queries report whether any child is
 * ready or shown, and showBanner picks the first ready child in priority order. Hide and destroy
 * are broadcast to every child.
 */
package com.fenvabex.ads;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.BannerRulesBean;

/**
 * 多个Banner广告的模板
 */
public class BannerMultipleAd extends BaseMultipleAd<IGameBanner> implements IGameBanner {
    private BannerRulesBean mBannerRules;
    private CDCalculator cdCalculator;

    public BannerMultipleAd() {
        mBannerRules = AdManager.get().getBannerRules();
        // No counts are passed, so this calculator enforces only the cooldown. The container is
        // still empty here, so setCDCalculator just stores it.
        setCDCalculator(new CDCalculator(mBannerRules.getBannerShowInterval()));
    }

    @Override
    public void addAdElement(String key, IGameBanner value) {
        // Every child gets the same calculator, so cooldown state is shared across sources rather
        // than kept per source.
        value.setCDCalculator(cdCalculator);
        super.addAdElement(key, value);
    }

    @Override
    public void destroyBanner() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            if (gameBanner != null) {
                gameBanner.destroyBanner();
            }
        }
    }

    @Override
    public String getBannerSize() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            // Returns the size of the first shown child in container iteration order. "{0,0}"
            // means no child is showing.
            if (gameBanner != null && gameBanner.isBannerShown()) {
                return gameBanner.getBannerSize();
            }
        }
        return "{0,0}";
    }

    @Override
    public void hideBanner() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            if (gameBanner != null) {
                gameBanner.hideBanner();
            }
        }
    }

    @Override
    public boolean isBannerReady() {
        boolean isBannerReady = false;
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            if (gameBanner != null && gameBanner.isBannerReady()) {
                isBannerReady = true;
                break;
            }
        }
        return isBannerReady;
    }

    @Override
    public boolean isBannerShown() {
        boolean isBannerShown = false;  // 是否有广告在显示
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            if (gameBanner != null && gameBanner.isBannerShown()) {
                isBannerShown = true;
                break;
            }
        }
        return isBannerShown;
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {
        cdCalculator = calculator;
        if (mMultipleAdContainer.isEmpty()) {
            return;
        }
        for (String key : mMultipleAdContainer.keySet()) {
            IGameBanner gameBanner = mMultipleAdContainer.get(key);
            if (gameBanner != null) {
                gameBanner.setCDCalculator(calculator);
            }
        }
    }

    @Override
    public void showBanner(String position) {
        if (cdCalculator.isCDLimited()) {
            return;
        }

        // The priority is a |-separated key list, escaped because split takes a regex. Keys with
        // no registered child are skipped and at most one banner shows, e.g. with "A|B", B shows
        // only when A is missing or not ready.
        for (String key : mBannerRules.getBannerPriority().split("\\|")) {
            IGameBanner banner = mMultipleAdContainer.get(key);
            if (banner != null && banner.isBannerReady()) {
                banner.showBanner(position);
                break;
            }
        }
    }
}
