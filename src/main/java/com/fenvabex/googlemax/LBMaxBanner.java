/*
 * Wraps one MAX banner view: it loads at construction, sits in a RelativeLayout container on the
 * SDK view frame, and becomes visible only once loaded. Three flags track its state: bannerLoaded
 * follows SDK load callbacks, bannerVisible follows show and hide requests, and bannerDisplayed
 * records that both held at once. onAdLoaded reveals a banner that was requested before it loaded.
 * onAdLoadFailed hides it and starts the base-class retry, which reloads through onExecute.
 * removeBanner drops the view and container, after which show and hide return early.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameBanner;
import com.fenvabex.utils.AdsUtils;

import wj.utils.WJUtils;

public class LBMaxBanner extends AbstractRetryableAd implements MaxAdViewAdListener, IGameBanner {

    private Activity mActivity;
    private MaxAdView bannerView;

    // region Banner

    private static final int AD_POS_Y_TOP = -1;
    private static final int AD_POS_Y_BOTTOM = -2;

    /**
     * bannerDisplayed is cleared only by a load failure, not by hiding.
     */
    private boolean bannerLoaded = false;
    private boolean bannerDisplayed = false;
    private boolean bannerVisible = false;

    private RelativeLayout bannerViewContainer = null;

    private int bannerBgColor = Color.WHITE;
    // endregion

    @Override
    public void setCDCalculator(CDCalculator cdCalculator) {

    }

    /**
     * An invalid ID leaves bannerView null, which makes showBanner, hideBanner and destroyBanner
     * do nothing.
     */
    public LBMaxBanner(Activity activity, String unitKey) {

        mActivity = activity;
        if (!Validator.idIsValid(unitKey)) {
            LBMaxUtil.maxLogDebug("Check MAX_Banner ID");
            return;
        }

        LBMaxUtil.maxLogDebug("Start Caching Banner. Banner ID :" + unitKey);
        bannerView = new MaxAdView(unitKey, mActivity);
        bannerView.setListener(this);
        bannerView.loadAd();
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 50 dp at density 2.625 gives 131.25 + 0.5, truncated to
        // 131.
        return (int) (dpValue * scale + 0.5f);
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }
    private boolean isTabletDevice() {
        return (mActivity.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private Point getScreenSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        String deviceModel = getDeviceModel();
        // For this one model, heights of 600 and 1024 are reduced by 20 px.
        if ("Kindle Fire".equals(deviceModel)) {
            if (h == 600)
                h = 580;
            else if (h == 1024)
                h = 1004;
        }
        return new Point(w, h);
    }

    @Override
    public void showBanner(String config) {

        if (bannerView == null) return;

        LBMaxUtil.maxLogDebug("Show Banner.");

        String [] configStr = config.split(",");
        // 第三个参数为Banner竖直位置，-1顶部，-2底部
        int bannerVerticalPos = Integer.parseInt(configStr[2]);

        // 90 dp on tablets, 50 dp otherwise, converted to pixels.
        int heightPixel = AppLovinSdkUtils.dpToPx(mActivity, (AppLovinSdkUtils.isTablet(mActivity) ? 90 : 50));


        // Values other than -1 and -2 are passed to addRule unchanged.
        if(bannerVerticalPos == AD_POS_Y_TOP){
            bannerVerticalPos = RelativeLayout.ALIGN_PARENT_TOP;
        }
        else if(bannerVerticalPos == AD_POS_Y_BOTTOM){
            bannerVerticalPos = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }


        bannerVisible = true;

        // The container is created once and reused; the banner view inside it is sized to its
        // content.
        if (null == bannerViewContainer) {
            LBMaxUtil.maxLogDebug("Create Banner View Container");

            bannerViewContainer = new RelativeLayout(mActivity);
            bannerViewContainer.setBackgroundColor(bannerBgColor);

            RelativeLayout.LayoutParams bannerContainerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerViewContainer.addView(bannerView, bannerContainerParam);

        }

        // Attached only when detached, so repeated show calls never add the container twice.
        if (bannerViewContainer.getParent() == null) {
            AdsUtils.getSDKViewFrame().addView(bannerViewContainer);
        }
        // The container spans the frame's width at banner height, pinned to the top or bottom.
        RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPixel);
        adViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        adViewParam.addRule(bannerVerticalPos);
        bannerViewContainer.setLayoutParams(adViewParam);


        if (bannerLoaded) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            bannerView.startAutoRefresh();
            bannerDisplayed = true;

        } else {
            // Not loaded yet: stays hidden with refresh stopped, and onAdLoaded reveals it because
            // bannerVisible is already true.
            bannerViewContainer.setVisibility(View.INVISIBLE);
            bannerView.stopAutoRefresh();
        }
    }

    @Override
    public void hideBanner() {
        if (bannerView == null || bannerViewContainer == null) return ;
        LBMaxUtil.maxLogDebug("Hide Banner");

        // Load state is kept, so the next showBanner reveals the banner at once.
        bannerVisible = false;
        bannerViewContainer.setVisibility(View.INVISIBLE);
        bannerView.stopAutoRefresh();
    }

    @Override
    public void destroyBanner() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }


    @Override
    public void onAdLoaded(final MaxAd ad) {

        LBMaxUtil.maxLogDebug("Banner Loaded.");

        cancelRetry();
        bannerLoaded = true;

        // bannerVisible becomes true only after showBanner has created the container, so the
        // container is non-null here.
        if (bannerVisible == true) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            bannerView.startAutoRefresh();
            bannerDisplayed = true;
            bannerViewContainer.requestLayout();
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode) {
        LBMaxUtil.maxLogDebug("Banner Load Failed. Error Code - " + errorCode + ", Msg -" + adUnitId);

        bannerLoaded = false;
        bannerDisplayed = false;

        if (bannerVisible == true) {
            bannerViewContainer.setVisibility(View.INVISIBLE);
        }
        // The base class schedules the retry, which calls onExecute. Refresh may be stopped (by
        // showBanner before the first load), so nothing else would load the banner again.
        startRetry();
    }

    @Override
    protected void onExecute() {
        LBMaxUtil.maxLogDebug("Max_Banner Ads reload..");
        bannerView.loadAd();
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Displayed.");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Hidden.");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Clicked.");
        // Reports each click to the native side as message 122 with parameter "1".
        WJUtils.sendMessageToCpp(122, 0, "1");
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
        LBMaxUtil.maxLogDebug("Banner Display Failed. Error Code - " + errorCode);
    }
    @Override
    public void onAdExpanded(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Expanded.");
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        LBMaxUtil.maxLogDebug("Banner Collapsed.");
    }

    public String getBannerSize() {

        Point screenSize = getScreenSize();
        // Both in pixels: the display's width, and the banner's height converted from dp.
        int widthPx = screenSize.x;
        // Example: a 1080 px wide phone at density 3 gives "{1080,150}".
        int heightPx = dip2px(mActivity, isTabletDevice() ? 90 : 50);
        return "{" + widthPx + "," + heightPx + "}";
    }

    public boolean isBannerDisPlayed() {

        // bannerDisplayed stays true after hiding, so the visibility check is what reports a
        // hidden banner as not displayed.
        if(bannerDisplayed == true && bannerViewContainer != null && bannerViewContainer.getVisibility() == View.VISIBLE) {
            return true;
        }
        else{
            return false;
        }
    }

    public boolean isBannerShown(){

        // Reports the show request, not the load: it is true while the banner is still loading and
        // invisible.
        if(null == bannerViewContainer || bannerVisible== false) {
            return false;
        }
        else{
            return true;
        }
    }

    public boolean isBannerReady() {
        return bannerLoaded;
    }

    public void removeBanner() {

        LBMaxUtil.maxLogDebug("Remove Banner");

        // Does nothing if showBanner never created the container; the loaded view is then kept.
        if(bannerViewContainer != null) {
            hideBanner();
            AdsUtils.getSDKViewFrame().removeView(bannerViewContainer);
            if(bannerView != null) {
                bannerView.destroy();
            }
            bannerView = null;
            bannerViewContainer = null;
            // A retry still pending would load into the dropped view.
            cancelRetry();
        }
    }

}
