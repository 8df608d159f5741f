/*
 * Process-wide singleton holding ad-removal switches: a master purchased flag plus separate flags
 * for each ad type. All the flags are loaded once, from a JSON string stored through SPUtils, when
 * the instance is created. Setters change only the in-memory fields and return the instance for
 * chaining. commit() must be called afterwards to persist all eight flags together; until then, a
 * new process would see the old values. Each getter returns only its own field.
 */
package com.fenvabex.iap;

import android.util.Log;

import com.fenvabex.utils.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRule {
    /**
     * Created eagerly when the class loads, so the stored rules are read the first time the class
     * is used.
     */
    private static final PurchaseRule INSTANCE = new PurchaseRule();

    private final static String PURCHASE_CACHE = "purchase_rule";
    private final static String KEY_PURCHASED = "purchased";
    private final static String KEY_BANNER = "disable_banner";
    private final static String KEY_SPLASH = "disable_splash";
    private final static String KEY_FEEDLIST = "disable_feedlist";
    private final static String KEY_REWARDED = "disable_rewarded";
    private final static String KEY_INTERSTITIAL = "disable_interstitial";
    private final static String KEY_PROMOTE_MOREGAME = "disable_promote_moregame";
    private final static String KEY_PROMOTE_INTERSTITIAL = "disable_promote_interstitial";

    private boolean purchased; //所有去广告的开关

    private boolean disablePromoteMoreGame;    //更多游戏推荐开关
    private boolean disablePromoteInterstitial;       //互推插屏广告开关


    private boolean disableBanner;          //去除Banner
    private boolean disableSplashAd;          //去除开屏广告
    private boolean disableFeedListAd;          //去除信息流广告
    private boolean disableRewardedAd;        //去除激励视频
    private boolean disableInterstitial;     //去除插屏

    private PurchaseRule() {
        initPurchaseRules();
    }

    public static PurchaseRule getInstance() {
        return INSTANCE;
    }

    /**
     * With nothing stored, every flag stays false. getBoolean throws JSONException for a missing
     * or non-boolean key. When that happens, flags read before the failing key keep their loaded
     * values and the rest stay false. For example, a cache holding only "purchased":true sets
     * purchased and leaves every other flag false.
     */
    private void initPurchaseRules() {
        String rules = SPUtils.getInstance().getString(PURCHASE_CACHE, null);
        if (rules == null) return;
        try {
            JSONObject cache = new JSONObject(rules);
            purchased = cache.getBoolean(KEY_PURCHASED);
            disableBanner = cache.getBoolean(KEY_BANNER);
            disableSplashAd = cache.getBoolean(KEY_SPLASH);
            disableFeedListAd = cache.getBoolean(KEY_FEEDLIST);
            disableRewardedAd = cache.getBoolean(KEY_REWARDED);
            disableInterstitial = cache.getBoolean(KEY_INTERSTITIAL);
            disablePromoteMoreGame = cache.getBoolean(KEY_PROMOTE_MOREGAME);
            disablePromoteInterstitial = cache.getBoolean(KEY_PROMOTE_INTERSTITIAL);
        } catch (JSONException e) {
            Log.d("WJUtilsAndroid", "Init purchase rule failed.", e);
        }
    }

    /**
     * Rebuilds the whole JSON object from the current fields and overwrites the previous cache. It
     * writes the same eight keys that initPurchaseRules reads, so a later load finds every key
     * present.
     */
    public void commit() {
        try {
            JSONObject cache = new JSONObject();
            cache.put(KEY_PURCHASED, purchased);

            cache.put(KEY_BANNER, disableBanner);
            cache.put(KEY_SPLASH, disableSplashAd);
            cache.put(KEY_FEEDLIST, disableFeedListAd);
            cache.put(KEY_REWARDED, disableRewardedAd);
            cache.put(KEY_INTERSTITIAL, disableInterstitial);
            cache.put(KEY_PROMOTE_MOREGAME, disablePromoteMoreGame);
            cache.put(KEY_PROMOTE_INTERSTITIAL, disablePromoteInterstitial);

            // The cache is written only after every put succeeds. If any put throws, the stored
            // rules stay unchanged.
            SPUtils.getInstance().put(PURCHASE_CACHE, cache.toString());
            Log.d("WJUtilsAndroid", "Purchase rule changed.");
        } catch (JSONException e) {
            Log.d("WJUtilsAndroid", "Commit purchase rule failed.", e);
        }
    }

    public boolean isDisableBanner() {
        return this.disableBanner;
    }

    public boolean isDisableFeedListAd() {
        return this.disableFeedListAd;
    }

    public boolean isDisableInterstitial() {
        return this.disableInterstitial;
    }

    public boolean isDisablePromoteInterstitial() {
        return this.disablePromoteInterstitial;
    }

    public boolean isDisablePromoteMoreGame() {
        return this.disablePromoteMoreGame;
    }

    public boolean isDisableRewardedAd() {
        return this.disableRewardedAd;
    }

    public boolean isDisableSplashAd() {
        return this.disableSplashAd;
    }

    public boolean isPurchased() {
        return this.purchased;
    }

    /**
     * Setters return this so that calls chain, for example
     * getRule().setDisableBanner(true).setDisableSplashAd(true).commit().
     */
    public PurchaseRule setDisableBanner(boolean disable) {
        this.disableBanner = disable;
        return this;
    }

    public PurchaseRule setDisableFeedListAd(boolean disable) {
        this.disableFeedListAd = disable;
        return this;
    }

    public PurchaseRule setDisableInterstitial(boolean disable) {
        this.disableInterstitial = disable;
        return this;
    }

    public PurchaseRule setDisablePromoteInterstitial(boolean disable) {
        this.disablePromoteInterstitial = disable;
        return this;
    }

    public PurchaseRule setDisablePromoteMoreGame(boolean disable) {
        this.disablePromoteMoreGame = disable;
        return this;
    }

    public PurchaseRule setDisableRewardedAd(boolean disable) {
        this.disableRewardedAd = disable;
        return this;
    }

    public PurchaseRule setDisableSplashAd(boolean disable) {
        this.disableSplashAd = disable;
        return this;
    }

    /**
     * Sets the master flag. None of the per-type getters consult it, so callers must check
     * isPurchased separately.
     */
    public PurchaseRule setPurchased(boolean disable) {
        this.purchased = disable;
        return this;
    }
}
