/*
 * Connects the native game's numeric messages to AppLovin MAX ads, in-app billing and a
 * plist-driven remote config. onActivityCreate sets everything up in order: it stores the
 * activity, creates the billing manager, starts SDK initialization and fetches the advertising ID
 * on a background thread. When the SDK reports ready, the consent state decides whether
 * interstitial and rewarded ads start caching at once or after a delay. Remote config values are
 * then copied into the engine's player prefs. The two message handlers route IDs to ad wrappers
 * that may not exist yet, so every wrapper call is null-checked.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.rate.AppRate;
import com.fenvabex.utils.AppLovinCrossPromo;
import com.fenvabex.utils.BillingManager;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.LogUtils;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.OpenUDID.OpenUDID_manager;

import wj.utils.WJUtils;

public class GoogleMaxModule implements IModule, BillingManager.IabJniCallbackInterface {

	// set to 1 once the remote config has been read.
	private static final String RemoteConfigInitKey = "rmtcfg_inited";
	public static final int _ACTION_VOID_SET_GDPR_CONSENT               = 132;       //设置GDPR Consent,CPP->JAVA, 参数为"1"表示yes。
	public static final int _ACTION_RETSTR_GDPR_CONSENT                 = 138;       //GDPR当前状态, "00"/"10"/"11"
	public static final int _ACTION_VOID_SET_MAX_USERID = 7031;   //MAX 设置 UserID


	public static final int _ACTION_VOID_START_BANNER = 7010;
	public static final int _ACTION_VOID_START_FEEDLIST = 7004;

	public static final int _ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG     = 131;       //显示GDPR Consent 窗口,JAVA->CPP, 无参数
	
	public static final int _ACTION_VOID_UI_IMPACT_FEEDBACK            = 133;

	private Activity mActivity;
	/**
	 * Read when the field is initialized, before onActivityCreate runs; used only for the
	 * debug-build check.
	 */
	private Application application = ModuleProvider.get().getApplication();

	/**
	 * Static, so getIabHelper returns null until some instance has run initGoogleMaxIab.
	 */
	private static BillingManager billingManager;
	public static BillingManager getIabHelper() {
		return billingManager;
	}
	/**
	 * Needs mActivity, so it can only run after onActivityCreate has set it. Registering this
	 * object as the callback routes purchase results back through callIabCSharpFunc.
	 */
	private void initGoogleMaxIab() {
		billingManager = new BillingManager(mActivity);
		if (LBMaxUtil.isApkInDebug(mActivity.getApplicationContext())) {
			enableConsumeEntitlementInTesting();
		}
		billingManager.setValidationType(BillingManager.ValidationType.SDKValidation);
		billingManager.setIabJniCallback(this);
	}

	@Override
	public void callIabCSharpFunc(String message) {
		// Purchase results go to the engine object "__IAP_MANAGER__" through its
		// "Iap_Native_Callback" method, with the message passed through unchanged.
		UnityPlayer.UnitySendMessage("__IAP_MANAGER__", "Iap_Native_Callback", message);
	}

	private void initGoogleMaxSdk() {

		LBMaxUtil.maxLogDebug("AppLovin Max Utils Start.");
		// Clears the flag so the game treats config as unread until readRemoteConfig writes 1,
		// which it does on both its success and error paths.
		setRemoteConfigInt(RemoteConfigInitKey, 0);
		AppLovinSdk.getInstance(mActivity).setMediationProvider("max");
		AppLovinSdk.initializeSdk(mActivity, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

				// AppLovin SDK is initialized, start loading ads

				if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
						&& !AppLovinPrivacySettings.hasUserConsent(mActivity)) {
					LogUtils.D("GDPR - Waiting for User Consent from EU User.");

					// Consent applies but is not yet given. After 10 s the native side is asked to
					// show the dialog, and after 45 s ads start caching whatever the answer. If
					// the consent message already started them, the adsStarted guard turns the
					// later call into a no-op.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							//show gdpr dialog from cpp side.
							WJUtils.sendMessageToCpp(_ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG, 0, "");
						}
					}, 10000);
					// "10" means consent applies but has not been given yet.
					GDPRConsentStatus = "10";
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startCachingAds();
						}
					}, 45000);

				} else {
					LogUtils.D("GDPR - Non-EU User or Consent Already Set by EU User. Cache Ads On App Start.");
					startCachingAds();
					// "11" means consent does not apply or is already set.
					GDPRConsentStatus = "11";
				}

				// Runs on both branches after ad caching is started or scheduled.
				readRemoteConfig();
			}
		});

	}

	public void enableConsumeEntitlementInTesting() {
		if (billingManager != null) {
			billingManager.enableConsumeEntitlementInTesting();
		}
	}

	@Override
	public void onApplicationCreate() {

	}

	@Override
	public void onActivityCreate() {

		mActivity = ModuleProvider.get().getActivity();

		// Gives the cross-promo helper its own SDK instance, built with default settings.
		AppLovinCrossPromo.sdk = AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY",
				new AppLovinSdkSettings(), mActivity);

		// Debug builds open the mediation debugger 5 s after the activity is created.
		if (LBMaxUtil.isApkInDebug(application.getApplicationContext())) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AppLovinSdk.getInstance(mActivity).showMediationDebugger();
				};
			}, 5000);
		}
		AppRate.start(mActivity);

		// Both init steps depend on mActivity, which is assigned at the top of this method.
		initGoogleMaxIab();

		initGoogleMaxSdk();

		fetchAdvertisignId();

	}

	/**
	 * Maps "1"→0, "2"→2 and "3"→5; empty, null or any other text gives -1.
	 */
	private int getTriggerCompatible(String param) {
		if (TextUtils.isEmpty(param)) return -1;

		switch (param) {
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

	@Override
	public void onReceiveCppMessage(int msgID, String param) {

		switch (msgID) {
		case 11:
			requestIap(param);
			break;

		case 12:
			showBanner(param);
			break;

		case 13:
			hideBanner();
			break;

		case 31:
			showMonetizeInterstitial(getTriggerCompatible(param));
			break;

		case 51:
			showRewardedAd();
			break;

		case 140:
			hideFeedListAd();
			break;

		case 139:
			showFeedListAd(param);
			break;

		// Destroys the banner view and container. The wrapper object stays, so later show messages
		// return early until message 7010 builds a new one.
		case 35:
			if (lbMaxBanner != null) {
				lbMaxBanner.removeBanner();
			}
			break;

		case 128:
			if (billingManager != null) {
				billingManager.checkSubscriptionStatus();
			}
			break;

		// Each of these two start messages creates a fresh wrapper, which begins loading at once.
		case _ACTION_VOID_START_FEEDLIST:
			startMaxMREC();
			break;

		case _ACTION_VOID_SET_MAX_USERID:
			setMaxUserID(param);
			break;

		case _ACTION_VOID_START_BANNER:
			startMaxBanner();
			break;

		case 124:
			//处理游戏里弹评分框逻辑
			if (System.currentTimeMillis() - rateExceptionActionTime > 2000) {
			    rateExceptionActionTime = System.currentTimeMillis();
				AppRate.showRateDialogImmediately(mActivity);
			}
			break;
		case _ACTION_VOID_SET_GDPR_CONSENT:

			if (param.equals("1")) {
				LogUtils.D("GDPR - User Grant Ads Consent : YES.");
				AppLovinPrivacySettings.setHasUserConsent(true, mActivity);
			} else {
				LogUtils.D("GDPR - User Grant Ads Consent : NO.");
				AppLovinPrivacySettings.setHasUserConsent(false, mActivity);
			}
			// Either answer settles the question, as a consent already set does at start.
			GDPRConsentStatus = "11";

			// Usually true, since the banner exists only after its own start message.
			// startCachingAds' adsStarted guard keeps the interstitial and rewarded wrappers from
			// being created twice.
			if (lbMaxBanner == null || lbMaxInterstitial == null) {
				LogUtils.D("GDPR - Start Caching Ads After User Consent Setting.");
				startCachingAds();
			}

			break;
		}

	}

	private long rateExceptionActionTime = 0;
	
	@Override
	public String onReceiveCppMessageAndReturn(int msgID, String param) {
		// Unknown IDs return null. Banner states answer "Y"/"N", readiness answers "1"/"0".
		switch (msgID) {

		case 79:
			return "0";
			
		case 36:
			return (bannerIsShown() ? "Y" : "N");
			
		case 52:
			return (isRewardedAdReady() ? "1" : "0");
			
		case 112:
			String openUDID = OpenUDID_manager.getOpenUDID();
			return (openUDID != null ? openUDID : "");
			
		case 105:
			// Empty until the background lookup started in onActivityCreate has finished.
			return (advertisingId != null ? advertisingId : "");
		
		case 118:
			return (isInterstitialReady() ? "1" : "0");

		case 57:
			return (isBannerDisPlayed() ? "Y" : "N");
		case 102:
			return getBannerSize();
		case _ACTION_RETSTR_GDPR_CONSENT:
			return GDPRConsentStatus;
		}
		return null;
	}

	@Override
	public void onActivityResume() {

	}

	@Override
	public void onActivityPause() {

	}

	/**
	 * Releases the billing client and every ad wrapper that has been created.
	 */
	@Override
	public void onActivityDestroy() {
		// 释放billingClient
		if (billingManager != null) {
			billingManager.destroy();
		}

		if (null != lbMaxBanner) {
			lbMaxBanner.destroyBanner();
		}
		if (null != lbMaxMREC) {
			lbMaxMREC.destroyFeedListAd();
		}
		if (null != lbMaxRewardedVideo) {
			lbMaxRewardedVideo.destroyRewardedAd();
		}
		if (null != lbMaxInterstitial) {
			lbMaxInterstitial.destroyInterstitial();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.D("onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	protected void showMonetizeInterstitial(int level) {

		if(lbMaxInterstitial != null) {
			lbMaxInterstitial.showInterstitial();
		}
	}

	protected boolean isInterstitialReady() {

		if(lbMaxInterstitial != null) {
			return lbMaxInterstitial.isInterstitialReady();
		}
		return false;
	}

	/**
	 * Without a banner wrapper, reports a width of 100 and the height of 50 dp after
	 * ConvertUtils.dip2px.
	 */
	protected String getBannerSize() {
		if(lbMaxBanner != null) {
			return lbMaxBanner.getBannerSize();
		}
		int heightPx = ConvertUtils.dip2px(50);
		return "{100," + heightPx + "}";
	}

	private void startMaxMREC() {

		lbMaxMREC = new LBMaxMREC(mActivity, LBMaxAdsId.MAX_MREC_ID);
	}

	private void startMaxBanner() {
		lbMaxBanner = new LBMaxBanner(mActivity, LBMaxAdsId.MAX_BANNER_ID);
	}

	protected void showRewardedAd() {
		if(lbMaxRewardedVideo != null) {
			lbMaxRewardedVideo.showRewardedAd();
		}
	}

	protected boolean isRewardedAdReady() {

		if(lbMaxRewardedVideo != null) {
			return lbMaxRewardedVideo.isRewardedAdReady();
		}
		return false;
	}

	protected void showFeedListAd(String config) {

		if(null != lbMaxMREC) {
			lbMaxMREC.showFeedListAd(config);
		}

	}

	protected void hideFeedListAd() {
		if (lbMaxMREC != null) {
			lbMaxMREC.hideFeedListAd();
		}
	}

	private boolean isBannerDisPlayed() {
		if(lbMaxBanner != null) {
			return lbMaxBanner.isBannerDisPlayed();
		}
		return false;
	}

	// 显示Banner
	protected void showBanner(String config) {
		if (lbMaxBanner != null) {
			lbMaxBanner.showBanner(config);
		}
	}
	
	//隐藏Banner
	protected void hideBanner() {
		if (lbMaxBanner != null) {
			lbMaxBanner.hideBanner();
		}
	}

	protected boolean bannerIsShown() {
		if (lbMaxBanner != null) {
			return lbMaxBanner.isBannerShown();
		}
		return false;
	}

	///////////////////////////////////APP Lovin///////////////////////////////////

	private LBMaxRewardedVideo lbMaxRewardedVideo;
	private LBMaxInterstitial lbMaxInterstitial;
	private LBMaxBanner lbMaxBanner;
	private LBMaxMREC lbMaxMREC;
	private boolean adsStarted = false;

	/**
	 * Creates only the interstitial and rewarded wrappers, and only on the first call. The banner
	 * and MREC wrappers come from their own start messages.
	 */
	private void startCachingAds() {

		if (adsStarted) return ;

		adsStarted = true;

		lbMaxInterstitial = new LBMaxInterstitial(mActivity, LBMaxAdsId.MAX_INTERSTITIAL_ID);
		lbMaxRewardedVideo = new LBMaxRewardedVideo(mActivity, LBMaxAdsId.MAX_VIDEO_ID);
	}

	public void setMaxUserID(String userID) {
		// Null or empty IDs are ignored, so the identifier already set on the SDK stays.
		if (userID != null && !userID.isEmpty()) {
			AppLovinSdk.getInstance(mActivity).setUserIdentifier(userID);
		}
	}

	///////////////////////////////////GDPR///////////////////////////////////

	private static String GDPRConsentStatus = "00";

	///////////////////////////////////IAP///////////////////////////////////
	public void requestIap(String param) {

		// A purchase request that arrives before billing has been set up is dropped.
		if (billingManager == null) {
			return;
		}
		billingManager.initiatePurchaseFlow(param);
	}

	///////////////////////////////////CONFIG///////////////////////////////////
	private void readRemoteConfig() {

		// The set drops duplicate config IDs from the plist.
		HashSet<String> configKeySet = new HashSet<String>();

		try (InputStream inputStream = mActivity.getAssets().open("store/remoteconfig.plist")) {

			PListXMLParser parser = new PListXMLParser();
			parser.setHandler(new PListXMLHandler());
			parser.parse(inputStream);
			PListXMLHandler handler = (PListXMLHandler) parser.getHandler();
			// Expects the plist root to be an array of dicts, each with a "ConfigId" string.
			Array array = (Array) handler.getPlist().getRootElement();
			for (PListObject configEntry : array) {
				Dict dict = (Dict) configEntry;
				String configId = dict.getConfiguration("ConfigId").getValue();
				Log.d("ALRemoteConfig", "Read Local Config ID : " + configId);
				configKeySet.add(configId);
			}



		} catch (IOException e) {
			e.printStackTrace();
			Log.d("ALRemoteConfig", "Read Local Config Error - IOException.");
			// On a read or parse error no values are stored, but the flag is still set to 1, so
			// the game sees the read as finished.
			setRemoteConfigInt(RemoteConfigInitKey, 1);
			return ;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d("ALRemoteConfig", "Read Local Config Error - IllegalStateException.");
			setRemoteConfigInt(RemoteConfigInitKey, 1);
			return ;
		}

		// "confversion" is always looked up, even when the plist omits it.
		configKeySet.add("confversion");

		for (String key : configKeySet)
		{
			String remoteConfigvalue = AppLovinSdk.getInstance(mActivity).getVariableService().getString(key);
			// Missing or empty remote values are skipped, which leaves any value stored earlier in
			// place. A found value for ID "level_cap" is stored under "rmtcfg_level_cap".
			if (remoteConfigvalue == null || remoteConfigvalue.length() == 0) {
				Log.d("ALRemoteConfig", "Read Failed for Config Id - " + key);
				continue;
			} else {
				String rmtCfgKey = "rmtcfg_" + key;
				setRemoteConfig(rmtCfgKey, remoteConfigvalue);
				Log.d("ALRemoteConfig", "Read Success for Config Id - " + key + ", Value  - " + remoteConfigvalue);
			}
		}

		setRemoteConfigInt(RemoteConfigInitKey, 1);
	}

	private void setRemoteConfig(String key, String value) {
		// Writes to the same preferences file name and mode as the game engine's player prefs,
		// so the game can read these keys. commit() blocks until the write finishes.
		SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// default = rmtcfg_
		edit.putString(key, value);
		edit.commit();
	}

	private void setRemoteConfigInt(String key, int value) {
		// Uses the same player-prefs file as setRemoteConfig, with an int value.
		SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// default = rmtcfg_
		edit.putInt(key, value);
		edit.commit();
	}

	///////////////////////////////////Advertising ID///////////////////////////////////
	private static String advertisingId;
	public void fetchAdvertisignId() {

		//advertisingID
		new Thread() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
				} catch (IOException e) {
				} catch (GooglePlayServicesRepairableException e) {
				} catch (GooglePlayServicesNotAvailableException e) {
				}
				if (adInfo != null) {
					advertisingId = adInfo.getId();
				}
			}
		}.start();

	}
}
