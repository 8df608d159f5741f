/*
 * Combines several interstitial sources behind one IGameInterstitial, in one of two modes set by
 * the rules. In priority mode, the first ready source in the |-separated priority list is shown,
 * gated by the cooldown. In probability mode (rules type "pro"), a weighted random draw picks a
 * source type: isInterstitialReady may draw and cache it, and showInterstitial consumes it,
 * falling back to other sources when the drawn one isn't ready. Both modes obey the play-count
 * limits of the one CDCalculator shared with every child.
 */
package com.fenvabex.ads;

import android.util.Log;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.InterstitialRulesBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 多个插屏广告的模板（策略：CD；）
 */
public class InterstitialMultipleAd extends BaseMultipleAd<IGameInterstitial> implements IGameInterstitial {
    /**
     * Also the container key that the probability draw returns for the video weight.
     */
    public static final String SDK_VIDEO = "SDK_VIDEO";

    private InterstitialRulesBean mInterstitialRulesBean;
    private CDCalculator mCdCalculator;
    private Random random = new Random();
    private boolean enableProbability;
    /**
     * Counts consecutive draws that hit no source. Once it reaches the rules' vacancy value, the
     * next draw uses weights scaled to sum to about 100.
     */
    private int currentVacancyValue = 1;

    private String[] mPriorityArray;
    /**
     * The source drawn but not yet shown. Null means the next query or show draws again.
     */
    private String currentAdSourceType;

    public InterstitialMultipleAd() {
        mInterstitialRulesBean = AdManager.get().getInterstitialRules();
        enableProbability = "pro".equals(mInterstitialRulesBean.getInterRulesType());
        if (!enableProbability) {
            String priority = mInterstitialRulesBean.getInterPriority();
            // Set only in priority mode, so probability mode leaves it null.
            mPriorityArray = priority.split("\\|");
        }
        setCDCalculator(new CDCalculator(mInterstitialRulesBean.getInterShowInterval(),
                  mInterstitialRulesBean.getInterPlaySingleLimit(),
                mInterstitialRulesBean.getInterPlayDayLimit()));
    }

    private void getInterProbabilityAd() {
        int apiProbabilityValue = mInterstitialRulesBean.getApiInterProbabilityValue();
        int sdkProbabilityValue = mInterstitialRulesBean.getSdkInterProbabilityValue();
        int videoProbabilityValue = mInterstitialRulesBean.getVideoInterProbabilityValue();
        int nativeProbabilityValue = mInterstitialRulesBean.getNativeInterProbabilityValue();
        int interVacancyValue = mInterstitialRulesBean.getInterVacancyValue();

        // Example: weights API 20, SDK 20, native 10 with vacancy value 3 give ranges covering
        // 0–49, so draws 50–99 return UNKNOWN. After two misses the counter reaches 3 and the
        // weights scale to 40, 40, 20, covering every draw. A vacancy value of 1 or less scales
        // every draw.
        if (currentVacancyValue >= interVacancyValue) {
            currentVacancyValue = 1;    // 重置空缺
            int total = apiProbabilityValue + sdkProbabilityValue + videoProbabilityValue + nativeProbabilityValue;
            // 放大概率，实际设置的概率总和不一定是100
            apiProbabilityValue = (int) (apiProbabilityValue / (total * 1.0f) * 100 + 0.5);
            sdkProbabilityValue = (int) (sdkProbabilityValue / (total * 1.0f) * 100 + 0.5);
            videoProbabilityValue = (int) (videoProbabilityValue / (total * 1.0f) * 100 + 0.5);
            nativeProbabilityValue = (int) (nativeProbabilityValue / (total * 1.0f) * 100 + 0.5);
            Log.d("WJUtils", "Magnify the probability.");
        }
        Log.v("WJUtils", "[videoProbabilityValue=" + videoProbabilityValue
                + ", nativeProbabilityValue=" + nativeProbabilityValue
                + ", sdkProbabilityValue = " + sdkProbabilityValue
                + ", apiProbabilityValue = " + apiProbabilityValue
                + "]");
        currentAdSourceType = getInterProbabilityAdNormal(apiProbabilityValue, sdkProbabilityValue, videoProbabilityValue, nativeProbabilityValue);
        // Any hit resets the miss counter, so scaling applies only after an unbroken run of
        // misses.
        if ("UNKNOWN".equals(currentAdSourceType)) {
            currentVacancyValue++;
        } else {
            currentVacancyValue = 1;
        }
    }

    /**
     * 常规算法
     */
    private String getInterProbabilityAdNormal(int apiProbabilityValue, int sdkProbabilityValue, int videoProbabilityValue, int nativeProbabilityValue) {
        // Ranges are laid end to end in the fixed order API, SDK, SDK_VIDEO, NATIVE, and
        // non-positive weights get no range.
        List<Range> interProbabilityQueue = new ArrayList<>();
        // 依次划分各广告来源的数值区间
        int min = 0, max = 0;
        if (apiProbabilityValue > 0) {
            max += apiProbabilityValue;
            interProbabilityQueue.add(new Range(min, max, "API"));
            min = max;  // 更新最小值
        }
        if (sdkProbabilityValue > 0) {
            max += sdkProbabilityValue;
            interProbabilityQueue.add(new Range(min, max, "SDK"));
            min = max;  // 更新最小值
        }
        if (videoProbabilityValue > 0) {
            max += videoProbabilityValue;
            interProbabilityQueue.add(new Range(min, max, SDK_VIDEO));
            min = max;  // 更新最小值
        }
        if (nativeProbabilityValue > 0) {
            max += nativeProbabilityValue;
            interProbabilityQueue.add(new Range(min, max, "NATIVE"));
        }

        // Draws at or above the last range's max fall through to UNKNOWN, and weights summing
        // above 100 leave their tail unreachable.
        int rand = random.nextInt(100); // [0, 100)
        for (Range range : interProbabilityQueue) {
            if (range.include(rand)) {
                return range.adSourceType;
            }
        }
        return "UNKNOWN";
    }

    @Override
    public void addAdElement(String key, IGameInterstitial value) {
        value.setCDCalculator(mCdCalculator);
        super.addAdElement(key, value);
    }

    @Override
    public void destroyInterstitial() {
        for (String key : mMultipleAdContainer.keySet()) {
            IGameInterstitial value = mMultipleAdContainer.get(key);
            if (value != null) {
                value.destroyInterstitial();
            }
        }
    }

    @Override
    public void doCacheCheck() {    // no need to do cache check

    }

    public CDCalculator getCdCalculator() {
        return mCdCalculator;
    }

    @Override
    public boolean isInterstitialReady() {
        // Play-count limits apply in both modes, but only priority mode checks the cooldown here.
        if (mCdCalculator.isPlayTimeLimited()) {
            return false;
        }

        if (enableProbability) {
            if (currentAdSourceType == null) {
                // Drawing here caches the choice, so the following showInterstitial targets the
                // same source.
                getInterProbabilityAd();
            }
            boolean ready;
            IGameInterstitial value = mMultipleAdContainer.get(currentAdSourceType);
            if (value != null) {
                ready = value.isInterstitialReady();
                if (ready) return true;
                else value.doCacheCheck();
            }
            // Skipping the drawn source avoids checking it twice. The result is true when any
            // source is ready, even one other than the drawn one.
            for (String key : mMultipleAdContainer.keySet()) {
                IGameInterstitial interstitial = mMultipleAdContainer.get(key);
                if (interstitial == null || interstitial == value) continue;
                ready = interstitial.isInterstitialReady();
                if (ready) return true;
                else interstitial.doCacheCheck();
            }
        } else {
            if (mCdCalculator.isCDLimited()) {
                return false;
            }
            for (String key : mMultipleAdContainer.keySet()) {
                IGameInterstitial value = mMultipleAdContainer.get(key);
                if (value != null) {
                    if (value.isInterstitialReady()) return true;
                    value.doCacheCheck();
                }
            }
        }

        return false;
    }

    @Override
    public void setCDCalculator(CDCalculator cdCalculator) {
        mCdCalculator = cdCalculator;
        if (mMultipleAdContainer.isEmpty()) {
            return;
        }
        for (String key : mMultipleAdContainer.keySet()) {
            IGameInterstitial value = mMultipleAdContainer.get(key);
            if (value != null) {
                value.setCDCalculator(cdCalculator);
            }
        }
    }

    @Override
    public void showInterstitial() {
        if (mCdCalculator.isPlayTimeLimited()) {
            Log.i("WJUtilsAndroid", "inter is limited by play times.");
            return;
        }
        if (enableProbability) {
            if (currentAdSourceType == null) {
                getInterProbabilityAd();
            }
            Log.d("WJUtilsAndroid", "current interstitial source type = " + currentAdSourceType);
            IGameInterstitial value = mMultipleAdContainer.get(currentAdSourceType);
            // Cleared before showing, so each show call consumes one draw whatever happens next.
            currentAdSourceType = null;
            // If no source is registered under the drawn key, including UNKNOWN, nothing is shown
            // and no fallback is tried.
            if (value != null) {
                if (value.isInterstitialReady()) {
                    value.showInterstitial();
                } else {
                    value.doCacheCheck();
                    for (String key : mMultipleAdContainer.keySet()) {
                        IGameInterstitial interstitial = mMultipleAdContainer.get(key);
                        if (interstitial == null || value == interstitial) continue;
                        if (interstitial.isInterstitialReady()) {
                            interstitial.showInterstitial();
                            break;
                        } else {
                            interstitial.doCacheCheck();
                        }
                    }
                }
            }
        } else {
            if (mPriorityArray == null) {
                return;
            }
            if (mCdCalculator.isCDLimited()) {
                Log.i("WJUtilsAndroid", "inter is limited by CD.");
                return;
            }
            // Sources are tried in priority order. Only those before the first ready one get
            // doCacheCheck, and keys with no registered source are skipped.
            for (String key : mPriorityArray) {
                IGameInterstitial value = mMultipleAdContainer.get(key);
                if (value != null) {
                    if (value.isInterstitialReady()) {
                        value.showInterstitial();
                        break;
                    }
                    value.doCacheCheck();
                }
            }
        }
    }

    private static class Range {
        int min;
        int max;
        String adSourceType;

        Range(int min, int max, String adSourceType) {
            this.min = min;
            this.max = max;
            this.adSourceType = adSourceType;
        }

        /**
         * The range is half-open, so two adjacent ranges never both include a boundary value.
         */
        boolean include(int num) {
            return num >= min && num < max;
        }

        @Override
        public String toString() {
            return "Range{" +
                    "min=" + min +
                    ", max=" + max +
                    ", adSourceType='" + adSourceType + '\'' +
                    '}';
        }
    }
}
