/*
 * Routes integer commands to ad actions and leaves the ad-network work to abstract hooks that
 * subclasses implement. onReceiveCppMessage performs actions, checking PurchaseRule flags before
 * showing banners, rewarded ads or feed-list ads. onReceiveCppMessageAndReturn answers queries
 * with short strings, and on command 136 it switches to the rewarded-ad path that command 51 then
 * takes. Every interstitial request ends in showInterstitial, which tries the promote hook before
 * the monetize hook.
 */
package com.fenvabex.ads;

import android.content.Intent;
import android.text.TextUtils;

import com.fenvabex.iap.PurchaseRule;
import com.fenvabex.modules.IModule;

/**
 * 游戏广告模块
 */
public abstract class AbstractGameAdsModule implements IModule {
    /**
     * Set only by command 136 and never cleared. Until then, command 51 shows interstitial slot 5
     * instead of a rewarded ad.
     */
    private boolean isNewAdApi;

    @Override
    public void onReceiveCppMessage(int cmd, String paramsJSON) {
        switch (cmd) {
            case 12:  //显示banner
                if (!PurchaseRule.getInstance().isDisableBanner()) {
                    showBanner(paramsJSON);
                }
                break;
            case 13:  //隐藏banner
                hideBanner();
                break;
            case 31:  //插屏广告
            case 135:
                // getTriggerCompatible maps "1", "2" and "3" to slots 0, 2 and 5. Any other string
                // gives -1, which is still passed on.
                showInterstitial(getTriggerCompatible(paramsJSON));
                break;
            case 2000:
                // 参数直接是数字形式的广告位
                showInterstitial(Integer.parseInt(paramsJSON));
                break;
            case 51:
                if (isNewAdApi) {
                    if (!PurchaseRule.getInstance().isDisableRewardedAd()) {
                        // 显示激励视频广告
                        showRewardedAd();
                    }
                } else {
                    // 旧接口下用插屏广告位展示
                    showInterstitial(5);
                }
                break;
            case 139:
            case 7000:
                // Cases 139/7000 and 140/7001 are aliases. The feed-list hooks do nothing unless a
                // subclass overrides them.
                if (!PurchaseRule.getInstance().isDisableFeedListAd()) {
                    showFeedListAd(paramsJSON);
                }
                break;
            case 140:
            case 7001:
                hideFeedListAd();
                break;
            case 35:
                removeAllAds();
                break;

            default:
                break;
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int cmd, String params) {
        // Banner visibility answers "Y"/"N", but readiness answers "1"/"0". Unlisted commands
        // return null.
        switch (cmd) {
            case 102: {
                // 获取Banner的大小
                return getBannerSize();
            }
            case 36:
            case 57: {
                // 广告是否在显示
                return bannerIsShown() ? "Y" : "N";
            }
            case 118:
                return isInterstitialReady() ? "1" : "0";
            case 52:
                return isRewardedAdReady() ? "1" : "0";
            case 136:
                isNewAdApi = true;
                return "Y";
        }
        return null;
    }

    /**
     * 激励视频广告是否准备好
     */
    protected abstract boolean isRewardedAdReady();

    /**
     * 显示激励视频广告
     */
    protected abstract void showRewardedAd();

    /**
     * 隐藏所有的广告
     */
    protected void removeAllAds() {
        // By default only the banner is hidden, so feed-list ads stay unless a subclass extends
        // this.
        hideBanner();
    }

    /**
     * 获取Banner的大小
     */
    protected abstract String getBannerSize();

    /**
     * 广告是否显示
     */
    protected abstract boolean bannerIsShown();

    /**
     * 是否可以显示插屏
     */
    protected abstract boolean isInterstitialReady();

    /**
     * 显示广告
     */
    protected abstract void showBanner(String paramsJSON);

    /**
     * 显示信息流广告
     */
    protected void showFeedListAd(String paramsJSON) {

    }

    /**
     * 隐藏信息流广告
     */
    protected void hideFeedListAd() {

    }

    /**
     * 隐藏Banner
     */
    protected abstract void hideBanner();

    /**
     * 显示某个广告位的广告
     */
    protected void showInterstitial(int adType) {
        // The promote hook is tried even when interstitials are disabled by purchase. The flag
        // only blocks the monetize fallback.
        if (showPromoteInterstitial(adType)) {
            return;
        }
        if (PurchaseRule.getInstance().isDisableInterstitial()) {
            return;
        }
        showMonetizeInterstitial(adType);
    }

    private int getTriggerCompatible(String paramsJSON) {
        // This check comes first because switching on a null String throws NullPointerException.
        if (TextUtils.isEmpty(paramsJSON))
            return -1;
        switch (paramsJSON) {
            case "1":
                return 0;
            case "2":
                return 2;
            case "3":
                return 5;
            default:
                return -1;
        }
    }

    /**
     * 老的插屏广告业务
     */
    protected abstract void showMonetizeInterstitial(int adType);

    /**
     * 自家广告的插屏广告业务
     */
    protected abstract boolean showPromoteInterstitial(int adType);

    public boolean isNewAdApi() {
        return isNewAdApi;
    }

    @Override
    public void onApplicationCreate() {

    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
