/*
 * Combines several rewarded-ad sources behind one IGameRewardedAd. Readiness is true when any
 * registered source is ready. Showing uses only the SDK_VIDEO source when the rules say video
 * only; otherwise it walks the |-separated priority list and plays the first ready source. Sources
 * found not ready get doCacheCheck, and an error toast appears when a source was found but none
 * was ready.
 */
package com.fenvabex.ads;

import com.fenvabex.R;
import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.RewardedAdRulesBean;
import com.fenvabex.utils.ToastUtils;

/**
 * 多个激励视频广告的模板
 */
public class RewardedMultipleAd extends BaseMultipleAd<IGameRewardedAd> implements IGameRewardedAd {
    private RewardedAdRulesBean mRewardedAdRulesBean;

    private String[] mPriorityArray;

    public RewardedMultipleAd() {
        mRewardedAdRulesBean = AdManager.get().getRewardedAdRules();
        String priority = mRewardedAdRulesBean.getRewardedPriority();
        // The priority is read once here, so later rule changes don't affect this instance.
        mPriorityArray = priority.split("\\|");
    }

    @Override
    public void destroyRewardedAd() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameRewardedAd value = mMultipleAdContainer.get(key);
            if (value != null) {
                value.destroyRewardedAd();
            }
        }
    }

    @Override
    public void doCacheCheck() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameRewardedAd value = mMultipleAdContainer.get(key);
            if (value != null) {
                value.doCacheCheck();
            }
        }
    }

    @Override
    public boolean isRewardedAdReady() {
        // Sources checked before the first ready one get doCacheCheck, and those after it are not
        // touched.
        for (String key : mMultipleAdContainer.keySet()) {
            IGameRewardedAd value = mMultipleAdContainer.get(key);
            if (value != null) {
                if (value.isRewardedAdReady()) {
                    return true;
                } else {
                    value.doCacheCheck();
                }
            }
        }
        return false;
    }

    @Override
    public void showRewardedAd() {
        if (mRewardedAdRulesBean.isRewardedVideoOnly()) {
            // Only the SDK_VIDEO key is consulted in this mode. When it has no registered source,
            // nothing happens and no toast appears.
            IGameRewardedAd value = mMultipleAdContainer.get("SDK_VIDEO");
            if (value != null) {
                if (value.isRewardedAdReady()) {
                    value.showRewardedAd();
                } else {
                    value.doCacheCheck();
                    ToastUtils.show(R.string.notify_rewarded_video_error);
                }
            }
        } else {
            // The first ready source plays; the error toast shows once, only when sources were
            // found and none was ready.
            boolean notReady = false;
            // Keys with no registered source are skipped silently.
            for (String key : mPriorityArray) {
                IGameRewardedAd value = mMultipleAdContainer.get(key);
                if (value != null) {
                    if (value.isRewardedAdReady()) {
                        value.showRewardedAd();
                        return;
                    } else {
                        value.doCacheCheck();
                        notReady = true;
                    }
                }
            }
            if (notReady) {
                ToastUtils.show(R.string.notify_rewarded_video_error);
            }
        }
    }
}
