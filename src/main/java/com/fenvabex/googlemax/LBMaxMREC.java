/*
 * Shows an AppLovin MAX MREC ad of 300x250 dp at a screen height chosen by the caller. The
 * constructor adds the ad view to the SDK view frame, hidden and with auto-refresh stopped, and
 * then loads it. showFeedListAd repositions the view, makes it visible and starts auto-refresh,
 * and hideFeedListAd undoes the last two steps. Load and display failures start the base class's
 * retry and a successful load cancels it. Clicks are forwarded to native code with code 122 and
 * the tag "6".
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameFeedListAd;
import com.fenvabex.utils.AdsUtils;

import wj.utils.WJUtils;

public class LBMaxMREC extends AbstractRetryableAd implements MaxAdViewAdListener, IGameFeedListAd {
    private MaxAdView mrecView;
    private Activity mActivity;
    public LBMaxMREC(Activity act, String adId)
    {
        mActivity = act;
        if (!Validator.idIsValid(adId)) {
            LBMaxUtil.maxLogDebug("Check Max_MREC ID");
        } else {
            LBMaxUtil.maxLogDebug("Start Caching MREC. MREC ID :" + adId);
            this.mrecView = new MaxAdView(adId, MaxAdFormat.MREC, act);
            this.mrecView.setListener(this);

            // The size is converted from dp to pixels so the view keeps the 300x250 dp MREC size
            // at any screen density.
            int width = dip2px(act, 300.0f);
            int height = dip2px(act, 250.0f);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            AdsUtils.getSDKViewFrame().addView(mrecView, params);

            this.mrecView.setVisibility(View.GONE);
            this.mrecView.stopAutoRefresh();
            this.mrecView.loadAd();
        }
    }

    private int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 300 dp gives
        // 825.5, which is stored as 825, and 250 dp gives 688.0, stored as 688.
        return (int)(dip * density + 0.5F);
    }

    @Override
    public void destroyFeedListAd() {
        if (this.mrecView != null)
            this.mrecView.destroy();
    }

    @Override
    public void hideFeedListAd() {
        if(this.mrecView != null){
            this.mrecView.setVisibility(View.GONE);
            this.mrecView.stopAutoRefresh();
        }
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC Ad Expaneded.");
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC Ad Collapsed.");
    }

    @Override
    protected void onExecute() {
        LBMaxUtil.maxLogDebug("Max_MREC Ads reload..");
        this.mrecView.loadAd();
    }


    @Override
    public void showFeedListAd(String param) {
        if(this.mrecView == null){
            return;
        }
        LBMaxUtil.maxLogDebug("Show MREC Ad with Param : " + param);

        // param holds tokens separated by the literal "|||", escaped because | is a regex
        // operator. If there are fewer than two tokens, or a token is not numeric, this method
        // throws.
        String[] toks = param.split("\\|\\|\\|");

        // The horizontal position is parsed but the ad is always centered horizontally.
        Float.parseFloat(toks[0]);
        float y = Float.parseFloat(toks[1]);

        DisplayMetrics metric = new DisplayMetrics();
        // getRealMetrics is used only above Jelly Bean and measures the full display including the
        // system bars. Older devices fall back to getMetrics.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        } else {
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        }

        int width = dip2px(mActivity, 300.0f);
        int height = dip2px(mActivity, 250.0f);

        int px = (int) (metric.widthPixels * 0.5 - width / 2);
        // y is the fraction of screen height where the ad's center sits. On a 1080x2340 screen
        // with an 825x688 ad and y = 0.3, px = 540 - 412 = 128 and py = 702 - 344 = 358. width/2
        // and height/2 use integer division.
        int py = (int) (metric.heightPixels * y - height / 2);


        // The cast relies on the RelativeLayout params that were set when the constructor added
        // the view.
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)mrecView.getLayoutParams();
        mParams.setMargins(px, py, 0, 0);
        mParams.width = width;
        mParams.height = height;

        this.mrecView.setLayoutParams(mParams);
        this.mrecView.setVisibility(View.VISIBLE);
        this.mrecView.startAutoRefresh();
        this.mrecView.requestLayout();
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC Ad Loaded.");

        cancelRetry();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC Ad Displayed.");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC  Ad Hidden.");
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("MREC Ad Clicked.");
        WJUtils.sendMessageToCpp(122, 0, "6");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        LBMaxUtil.maxLogDebug("MREC Ad Load Failed. Error Code : " + errorCode);
        startRetry();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, int errorCode) {
        LBMaxUtil.maxLogDebug("MREC Ad Display Failed.");
        startRetry();
    }
}
