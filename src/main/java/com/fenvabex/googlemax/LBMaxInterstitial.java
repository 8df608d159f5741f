/*
 * Wraps an AppLovin MAX interstitial for the game's interstitial interface. The constructor
 * creates the ad and starts loading it when the ID passes Validator, and the MAX listener
 * callbacks keep it cached. A failed load starts the base class's retry, and a successful load
 * cancels it. Closing the ad, or failing to show it, immediately loads the next one. Display,
 * close and click events are forwarded to native code through WJUtils.sendMessageToCpp.
 */
package com.fenvabex.googlemax;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameInterstitial;

import wj.utils.WJUtils;

public class LBMaxInterstitial extends AbstractRetryableAd implements IGameInterstitial, MaxAdListener {
    private MaxInterstitialAd interstitial;
    private Activity mActivity;
    public LBMaxInterstitial(Activity activity, String adId)
    {
        mActivity = activity;
        // With an invalid ID the interstitial field stays null, so the null checks in the destroy,
        // ready and show methods make them do nothing.
        if (!Validator.idIsValid(adId)) {
            LBMaxUtil.maxLogDebug("Check Max_inter ID");
        } else {
            LBMaxUtil.maxLogDebug("Start Caching Inter. Inter ID :" + adId);
            this.interstitial = new MaxInterstitialAd(adId, activity);
            this.interstitial.setListener(this);
            this.interstitial.loadAd();
        }
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {

    }

    @Override
    protected void onExecute() {
        LBMaxUtil.maxLogDebug("Max_inter Ads reload..");
        this.interstitial.loadAd();
    }

    @Override
    public void destroyInterstitial() {
        if (this.interstitial != null)
            this.interstitial.destroy();
    }

    @Override
    public void doCacheCheck() {
        // Reloads only when no retry task is pending or the retry limit has been reached, and only
        // if the ad is not ready. It calls cancelRetry first so that a pending retry does not
        // issue a second load.
        if(!isRetryTaskRunning() || isReachMaxRetryTime())
        {
            if (interstitial != null && !interstitial.isReady()) {
                cancelRetry();
                interstitial.loadAd();
            }
        }
    }

    @Override
    public boolean isInterstitialReady() {
        if(this.interstitial != null){
            return this.interstitial.isReady();
        } else{
            return false;
        }
    }

    @Override
    public void showInterstitial() {
        if(this.interstitial == null){
            return;
        }

        if(this.interstitial.isReady()){
            LBMaxUtil.maxLogDebug("Show Interstitial.");
            interstitial.showAd();
        }else{
            LBMaxUtil.maxLogDebug("Interstitial Not Ready.");
            // Asking to show an ad that is not ready triggers a load instead, so a later call can
            // succeed.
            interstitial.loadAd();
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Interstitial Loaded.");
        cancelRetry();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Interstitial Displayed.");
        WJUtils.sendMessageToCpp(119, 0, "");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Interstitial Hidden.");
        WJUtils.sendMessageToCpp(120, 0, "");
        // Loading right after the ad closes keeps the next interstitial cached.
        interstitial.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Interstitial Clicked.");
        WJUtils.sendMessageToCpp(122, 0, "2");
    }

    @Override
    public void onAdLoadFailed(String message, int errorCode) {
        LBMaxUtil.maxLogDebug("Interstitial Load Failed. Error Code : " + errorCode + ", Msg - " + message);
        startRetry();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, int errorCode) {
        interstitial.loadAd();
    }
}
