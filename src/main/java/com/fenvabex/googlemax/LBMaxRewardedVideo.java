/*
 * Wraps an AppLovin MAX rewarded video for the game's rewarded-ad interface, using the same
 * load-and-retry cycle as the interstitial. A failed load starts the base class's retry and a
 * successful load cancels it. Closing the video, or failing to show it, triggers a new load.
 * Display, close, click and reward events are forwarded to native code through
 * WJUtils.sendMessageToCpp. The reward is reported from its own callback, separately from the
 * close message.
 */
package com.fenvabex.googlemax;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameRewardedAd;
import com.fenvabex.utils.LogUtils;

import wj.utils.WJUtils;

public class LBMaxRewardedVideo extends AbstractRetryableAd implements MaxRewardedAdListener, IGameRewardedAd {

    private MaxRewardedAd rewardedVideo;
    private Activity mActivity;

    public LBMaxRewardedVideo(Activity activity, String adId){
        mActivity = activity;
        if (!Validator.idIsValid(adId)) {
            LBMaxUtil.maxLogDebug("Check Max_Video ID");
        } else {
            LBMaxUtil.maxLogDebug("Start Caching Video. Video ID :" + adId);
            // The ad comes from MaxRewardedAd.getInstance rather than a constructor. An invalid ID
            // leaves the field null, so the null-checked methods do nothing.
            this.rewardedVideo = MaxRewardedAd.getInstance(adId, activity);
            this.rewardedVideo.setListener(this);
            this.rewardedVideo.loadAd();
        }
    }

    @Override
    protected void onExecute() {
        LogUtils.D("video reload..");
        this.rewardedVideo.loadAd();
    }

    @Override
    public void destroyRewardedAd() {
        if (rewardedVideo != null) {
            this.rewardedVideo.destroy();
        }
    }

    @Override
    public void doCacheCheck() {
        // Follows the same rule as the interstitial: reload only if no retry is pending or the
        // retry limit is reached, and the ad is not ready. The retry is cancelled first so only
        // one load is issued.
        if(!isRetryTaskRunning() || isReachMaxRetryTime())
        {
            if (rewardedVideo != null && !rewardedVideo.isReady()) {
                cancelRetry();
                rewardedVideo.loadAd();
            }
        }
    }

    @Override
    public boolean isRewardedAdReady() {
        if(this.rewardedVideo != null){
            return this.rewardedVideo.isReady();
        } else{
            return false;
        }
    }

    @Override
    public void showRewardedAd() {
        if (this.rewardedVideo == null) {
            return;
        }
        if ( this.rewardedVideo.isReady() )
        {
            LBMaxUtil.maxLogDebug("Show Rewarded Video.");
            this.rewardedVideo.showAd();

        }else
        {
            // Unlike the interstitial, a rewarded video that is not ready is not reloaded here.
            // Loading is left to the callbacks and to doCacheCheck.
            LBMaxUtil.maxLogDebug("Rewarded Video Not Ready.");
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        cancelRetry();

        LBMaxUtil.maxLogDebug("Rewarded Video Loaded.");
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Rewarded Video Displayed");
        WJUtils.sendMessageToCpp(54, 0, "");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Rewarded Video Hidden");
        WJUtils.sendMessageToCpp(55, 0, "");
        this.rewardedVideo.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Rewarded Video Clicked.");
        WJUtils.sendMessageToCpp(122, 0, "3");
    }

    @Override
    public void onAdLoadFailed(String message, int errorCode) {
        LBMaxUtil.maxLogDebug("Rewarded Video Load Failed. Error Code - " + errorCode + ", Msg - " + message);

        startRetry();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, int errorCode) {
        LBMaxUtil.maxLogDebug("Rewarded Video Display Failed. Error Code - " + errorCode);
        // Sends the same message as onAdHidden, so native code handles a failed display the same
        // way as a closed ad.
        WJUtils.sendMessageToCpp(55, 0, "");
        this.rewardedVideo.loadAd();
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        LBMaxUtil.maxLogDebug("Rewarded Video Reward User : " + maxReward.getAmount());
        // Reports the reward with argument 1. The reward amount is only logged and is not passed
        // on.
        WJUtils.sendMessageToCpp(53, 1, "");
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Rewarded Video Started.");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        LBMaxUtil.maxLogDebug("Rewarded Video Completed.");
    }
}
