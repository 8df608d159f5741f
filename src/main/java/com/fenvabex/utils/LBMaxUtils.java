/*
 * Connects a native game layer to AppLovin MAX ads, Play billing, SDK remote config and a few
 * device utilities. Commands arrive as message ids through onHandleMessage, queries arrive through
 * onHandleRetStringMessage, and ad events go back through call_cpp_back with numeric ids. start
 * initializes the SDK. When the consent dialog applies and no consent is stored, interstitial and
 * rewarded caching waits for the consent message or a 45-second timer, and adsStarted makes it
 * begin once. Banner and MREC views are built by startMaxBanner and startMaxMREC, and the
 * listeners keep the banner flags and reload state in step with SDK events.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.OpenUDID.OpenUDID_manager;

import wj.utils.WJLog;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

public class LBMaxUtils extends WJUtils {

    /**
     * Ids matched against msg.what in onHandleMessage or the id in onHandleRetStringMessage; they
     * must equal the numbers the caller sends, or the request falls through to the base class.
     */
    public static final int _ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG = 131;
    public static final int _ACTION_VOID_SET_GDPR_CONSENT = 132;
    public static final int _ACTION_VOID_UI_IMPACT_FEEDBACK = 133;
    public static final int _ACTION_RETSTR_GDPR_CONSENT = 138;
    public static final int _ACTION_VOID_SHOW_FEEDLIST = 139;
    public static final int _ACTION_VOID_HIDE_FEEDLIST = 140;
    public static final int _ACTION_VOID_START_FEEDLIST = 7004;
    public static final int _ACTION_VOID_START_BANNER = 7010;
    public static final int _ACTION_VOID_SET_MAX_USERID = 7031;

    /**
     * Two-character status returned for _ACTION_RETSTR_GDPR_CONSENT: "00" until SDK initialization
     * completes, "10" while an EU user's answer is pending, and "11" once consent is set or not
     * required.
     */
    private static String GDPRConsentStatus = "00";
    /**
     * Gates maxLogDebug output; enableMaxLog turns it on and nothing in this class turns it off
     * again.
     */
    private static boolean logEnabled = false;
    /**
     * Stored as 0 when start begins and as 1 once readRemoteConfig finishes, including when it
     * fails, so readers of the prefs can tell whether the remote lookup has run.
     */
    private static final String RemoteConfigInitKey = "rmtcfg_inited";
    /**
     * Filled by the background thread in fetchAdvertisignId and left null if the lookup fails;
     * getters turn null into an empty string.
     */
    private static String advertisingId;

    //******* Banner Ads
    private String bannerUnitId;
    private MaxAdView bannerView = null;
    private RelativeLayout bannerViewContainer = null;
    /**
     * bannerLoaded means the last load succeeded, bannerVisible means the game asked for the
     * banner, and bannerDisplayed means it was actually made visible after a load; query ids 36
     * and 57 report the second and third.
     */
    private boolean bannerLoaded = false;
    private boolean bannerDisplayed = false;
    private boolean bannerVisible = false;
    /**
     * Read only when showBanner first creates the container, so a color set afterwards applies
     * only after removeBanner and a new container.
     */
    private int bannerBgColor = Color.WHITE;

    /**
     * Sentinels in the third comma field of the showBanner parameter, translated into
     * RelativeLayout alignment rules there.
     */
    private final static int AD_POS_Y_TOP = -1;
    private final static int AD_POS_Y_BOTTOM = -2;

    //******* MREC Ads
    private String mrecUnitId;
    private MaxAdView mrecView = null;

    //******* Interstitial Ads
    private String interstitialUnitId;
    /**
     * Consecutive interstitial load failures, used as the exponent of the retry delay; a
     * successful load resets it to 0.
     */
    private int interstitialRetryCount = 0;
    private MaxInterstitialAd interstitial = null;

    //******* Rewarded Video Ads
    private String rewardedVideoUnitId;
    private int rewardedRetryCount = 0;
    private MaxRewardedAd rewardedVideo = null;

    /**
     * Static, so one billing manager is shared by every instance; registerIap creates it lazily.
     */
    private static BillingManager billingManager;

    /**
     * Set by the first startCachingAds call so later calls from the consent timer or the consent
     * message return early.
     */
    private boolean adsStarted = false;
    public static BillingManager getBillingManager() {
        return billingManager;
    }

    public static void enableMaxLog(){
        logEnabled = true;
    }

    /**
     * Prefixes every message so this class's log lines can be filtered together.
     */
    private void maxLogDebug(String message) {
        if (logEnabled) {
            WJLog.LOGD("AppLovin Max Mediation - " + message);
        }
    }

    /**
     * The init key is reset to 0 before the SDK starts, so a 1 written by an earlier run does not
     * look current while the new lookup is pending.
     */
    @Override
    public void start(WJUtilsInterface activity) {
        maxLogDebug("AppLovin Max Utils Start.");
        super.start(activity);

        setRemoteConfigInt(RemoteConfigInitKey, 0);
        AppLovinSdk.getInstance(this.getActivity()).setMediationProvider( "max" );
        // Everything below runs in the SDK's initialization callback, so ads and remote config are
        // only touched after initialization has finished.
        AppLovinSdk.initializeSdk(getActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // AppLovin SDK is initialized, start loading ads
                if ( configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES &&
                        !AppLovinPrivacySettings.hasUserConsent(getActivity()) ) {
                    // EU user without stored consent: ask the native side for the consent dialog
                    // after 10 seconds, then cache ads after 45 seconds even if no answer has
                    // arrived.
                    WJLog.LOGD("GDPR - Waiting for User Consent from EU User.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            call_cpp_back(0, "", _ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG);
                        }
                    }, 10000);

                    // Marks the answer as pending; the consent message later moves it to "11".
                    GDPRConsentStatus = "10";

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCachingAds();
                        }
                    }, 45000);
                } else {
                    WJLog.LOGD("GDPR - Non-EU User or Consent Already Set by EU User. Cache Ads On App Start.");
                    // Consent is already settled here, so caching starts immediately.
                    startCachingAds();
                    GDPRConsentStatus = "11";
                }

                // Runs in both branches, so remote config does not wait for consent.
                readRemoteConfig();
            }
        } );
    }

    /**
     * Starts only interstitial and rewarded caching; banner and MREC have their own start
     * messages.
     */
    private void startCachingAds(){
        if( adsStarted ) {
            return;
        }

        adsStarted = true;
        startMaxInterstitial();
        startMaxRewardedVideo();
    }

    @Override
    public String getPlatformName() {
        return "googleplay";
    }

    @Override
    protected String getPlatformMoreGameUrl() {
        return "http://www.moregames.example/MoreGame/get.jsp?devicetype=GooglePlay";
    }

    @Override
    protected boolean onHandleMessage(Message msg ) {
        // param comes from the "param" bundle entry and can be null for messages sent without it.
        int id = msg.what;
        String param = msg.getData().getString("param");

        switch (id) {
            case _ACTION_VOID_START_FEEDLIST:
                startMaxMREC();
                break;
            case _ACTION_VOID_SET_MAX_USERID:
                setMaxUserID(param);
                break;
            // Bare numbers are ids shared with the base class's command set; each handled id
            // returns true below so super does not also act on it.
            case 51:
                playRewardedVideo(param);
                break;
            case 35:
                removeBanner();
                break;
            case _ACTION_VOID_START_BANNER:
                startMaxBanner();
                break;
            // Ids 19 to 21, 41 and 42 are consumed with no action, which keeps the base class from
            // handling them.
            case 19:
            case 20:
            case 21:
                break;
            case 25:
                showInterstitial();
                break;
            case 12:
                showBanner(param);
                break;
            case _ACTION_VOID_SHOW_FEEDLIST:
                showMREC(param);
                break;
            case 13:
                hideBanner();
                break;
            case _ACTION_VOID_HIDE_FEEDLIST:
                hideMREC();
                break;
            case 41:
            case 42:
                break;
            case _ACTION_VOID_UI_IMPACT_FEEDBACK:
                vibrateAsUIImpact(param);
                break;
            case _ACTION_VOID_SET_GDPR_CONSENT:
                // Only the exact string "1" grants consent; any other value records a refusal.
                if( param.equals("1") ) {
                    WJLog.LOGD("GDPR - User Grant Ads Consent : YES.");
                    AppLovinPrivacySettings.setHasUserConsent(true, getActivity());
                }else{
                    WJLog.LOGD("GDPR - User Grant Ads Consent : NO.");
                    AppLovinPrivacySettings.setHasUserConsent(false, getActivity());
                }
                // Either answer settles the question, as a consent already set does at start.
                GDPRConsentStatus = "11";

                // startCachingAds ignores repeat calls, so reaching this after the 45-second timer
                // has already started caching does nothing more.
                if( bannerView == null || interstitial == null ){
                    WJLog.LOGD("GDPR - Start Caching Ads After User Consent Setting.");
                    startCachingAds();
                }

                break;
            case 128:
                // Subscription checks are skipped until registerIap has created the billing
                // manager.
                if( billingManager != null ) {
                    billingManager.checkSubscriptionStatus();
                }
                break;
            default:
                return super.onHandleMessage(msg);
        }

        // Returning true tells the base class the message was handled.
        return true;
    }

    @Override
    protected String onHandleRetStringMessage(int id, String param) {
        switch (id) {
            case _ACTION_RETSTR_GDPR_CONSENT:
                return GDPRConsentStatus;
            case 102:
                // Returns the banner size in pixels as "{width,height}": screen width, and height 90
                // dp on tablets or 50 dp otherwise, passed through dip2px.
                return "{" + getScreenSize().x + "," + dip2px(activityInterface.getActivity(), (isTabletDevice() ? 90 : 50)) + "}";
            // 36 reports whether showing was requested, even while no ad has loaded yet.
            case 36:
                return (bannerViewContainer != null && bannerVisible) ? "Y" : "N";
            case 57:
                // 57 is stricter: an ad has been displayed and the container is currently visible.
                return (bannerDisplayed && bannerViewContainer != null && bannerViewContainer.getVisibility() == View.VISIBLE) ? "Y" : "N";
            case 79:
                return "0";
            case 78:
                return getAppFenvabexChannel();
            case 52:
                // "1" only when the rewarded ad exists and the SDK reports it ready.
                return isRewardVideoReady() ? "1" : "0";
            case 112: {
                String openUdid =  OpenUDID_manager.getOpenUDID();
                return openUdid != null ? openUdid : "";
            }
            case 118:
                return isInterstitialReady(param) ? "1" : "0";
            case 105:
                return advertisingId != null ? advertisingId : "";
            case 126:
                return getAppFenvabexChannel();
        }

        return super.onHandleRetStringMessage(id, param);
    }

    @Override
    protected void onActivityResume() {
    }

    @Override
    protected void onActivityPause() {
    }

    @Override
    protected void onActivityStart() {
    }

    @Override
    protected void onActivityStop() {
    }

    @Override
    protected  void onActivityCreate(){
        fetchAdvertisignId();
    }

    @Override
    protected boolean canExitGame() {
        return true;
    }

    @Override
    public void extractObbFile(){

    }

    @Override
    public void registerNotification(){
    }

    @Override
    public String getStoreName() {
        return "google";
    }

    @Override
    protected String getGAID(Context context) {
        return advertisingId != null ? advertisingId : "";
    }

    //***************** Channel Iap

    @Override
    public void registerIap(){
        // Created once; because the field is static, later calls from any instance reuse it.
        if( billingManager == null ) {
            billingManager = new BillingManager(this);
        }
    }

    @Override
    public void unRegisterIap() {
        // destroy releases the manager, but the reference stays set, so a later registerIap keeps
        // this object rather than building a new one.
        if( billingManager != null ) {
            billingManager.destroy();
        }
    }

    @Override
    protected void requestIap(String productName) {
        // Purchases requested before registerIap are dropped without a callback.
        if (billingManager == null) {
            return;
        }
        billingManager.initiatePurchaseFlow(productName);
    }

    public void enableConsumeEntitlementInTesting(){
        if( billingManager != null ) {
            billingManager.enableConsumeEntitlementInTesting();
        }
    }

    public void setIabVadliationType(BillingManager.ValidationType type){
        if( billingManager != null ) {
            billingManager.setValidationType(type);
        }
    }

    //*******************  Utilities

    private boolean isTabletDevice() {
        // Masks the size bits of screenLayout, so LARGE and XLARGE screens both count as tablets;
        // a NORMAL phone screen compares below LARGE and gets the 50 dp height.
        return (getActivity().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reads the config ids from store/remoteconfig.plist, which is a root array of dicts each
     * holding a ConfigId string. Each id, plus "confversion", is looked up in the SDK variable
     * service and stored under "rmtcfg_" plus the id. The set collapses duplicate ids into a
     * single lookup.
     */
    private void readRemoteConfig() {
        HashSet<String> configKeySet = new HashSet<>();
        try (InputStream ins = getActivity().getAssets().open("store/remoteconfig.plist")) {
            PListXMLParser remoteConfParser = new PListXMLParser();
            remoteConfParser.setHandler(new PListXMLHandler());
            remoteConfParser.parse(ins);

            PListXMLHandler rootConfHandler = (PListXMLHandler) remoteConfParser.getHandler();
            Array remoteConfArr = (Array) rootConfHandler.getPlist().getRootElement(); // this is <array>
            for ( PListObject remoteConfKeyObj : remoteConfArr ) {
                Dict remoteConfKey = (Dict) remoteConfKeyObj; // this is <dict>
                String remoteConfId = remoteConfKey.getConfiguration("ConfigId").getValue(); // this is <string>value</string>
                Log.d("ALRemoteConfig", "Read Local Config ID : " + remoteConfId);
                configKeySet.add(remoteConfId);
            }  //end for remoteConfigArr
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("ALRemoteConfig", "Read Local Config Error - IOException.");
            setRemoteConfigInt(RemoteConfigInitKey, 1);
            return;
        }catch(IllegalStateException e){
            e.printStackTrace();
            Log.d("ALRemoteConfig", "Read Local Config Error - IllegalStateException.");
            setRemoteConfigInt(RemoteConfigInitKey, 1);
            return;
        }

        configKeySet.add("confversion");
        for (String remoteConfigKey : configKeySet) {
            String remoteConfValue = AppLovinSdk.getInstance( getActivity() ).getVariableService().getString(remoteConfigKey );
            // Null or empty remote values are not written, so a value stored by an earlier run
            // stays in place.
            if( remoteConfValue != null && remoteConfValue.length() != 0 ) {
                setRemoteConfig("rmtcfg_" + remoteConfigKey, remoteConfValue);
                Log.d("ALRemoteConfig", "Read Success for Config Id - " + remoteConfigKey + ", Value  - " + remoteConfValue);
            }else{
                Log.d("ALRemoteConfig", "Read Failed for Config Id - " + remoteConfigKey);
            }
        }

        setRemoteConfigInt(RemoteConfigInitKey, 1);
    }

    /**
     * Both setters write to the "<package>.v2.playerprefs" file; commit writes synchronously on
     * the calling thread.
     */
    private void setRemoteConfig(String key, String value) {
        SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void setRemoteConfigInt(String key, int value) {
        SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setBannerBackgroundColor(int color) {
        bannerBgColor = color;
    }

    /**
     * Runs the lookup on a new thread because the Play Services advertising id call blocks and is
     * not allowed on the main thread. All three exceptions are swallowed, leaving advertisingId
     * unchanged.
     */
    public void fetchAdvertisignId(){

        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityObj);
                } catch (IOException e) {

                } catch (GooglePlayServicesRepairableException e) {

                } catch (GooglePlayServicesNotAvailableException e) {

                }
                if( adInfo != null ) {
                    advertisingId = adInfo.getId();
                }
            }
        }.start();
    }

    private static native void iapCppCallback(int retCode, String productName, int msgId);

    /**
     * On API 26 and later the amplitude goes into a one-shot VibrationEffect, which accepts 1 to
     * 255; older devices vibrate for the duration only and ignore amplitude. Any exception is
     * swallowed, so a failed vibration never reaches the caller.
     */
    public void vibrateAsUIImpact(long milliseconds, int amplitude) {
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && !vibrator.hasVibrator()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
        }
    }

    // Impact level "1" and "2" map to lighter amplitudes, anything else to the strongest
    public void vibrateAsUIImpact(String level) {
        // Maps the level to 1, 2 or 3 and multiplies by 80 for a 20 ms pulse: "1" gives amplitude
        // 80, "2" gives 160, and any other value gives 240, which stays below the 255 ceiling.
        int strength = level.equalsIgnoreCase("1") ? 1 : (level.equalsIgnoreCase("2") ? 2 : 3);
        vibrateAsUIImpact(20, strength * 80);
    }

    //************************   Max Mediation Functions

    public void setMaxUserID(final String userID){
        // A null or empty id is ignored rather than clearing an identifier set earlier.
        if( userID == null || userID.isEmpty() ) {
            return;
        }

        AppLovinSdk.getInstance(getActivity()).setUserIdentifier(userID);
    }

    public void startMaxBanner() {
        // A missing or empty MAX_BANNER_ID, or one starting with "*", disables banners and leaves
        // bannerView null, so showBanner then does nothing.
        bannerUnitId = WJUtils.getMetaData("MAX_BANNER_ID");
        if( bannerUnitId == null || bannerUnitId.length() == 0 || bannerUnitId.startsWith("*") ) {
            return;
        }

        bannerView = new MaxAdView(bannerUnitId, getActivity());
        bannerView.setListener(bannerAdListener);

        // Loads after 2 seconds; the null check covers a removeBanner that runs during the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    bannerView.loadAd();
                }
            }
        }, 2000);

        maxLogDebug("Start Caching Banner. Banner ID : " + bannerUnitId);
    }

    protected void showBanner(){
        // The leading comma makes split produce an empty first field, so index 2 is "-1" here,
        // which is AD_POS_Y_TOP and places the banner at the top.
        showBanner(",-2,-1,0,0,0,0,0");
    }
    protected void showBanner(String param) {
        if (bannerView == null) {
            return;
        }

        maxLogDebug("Show Banner.");

        // Only field index 2 is used, so the parameter needs at least three comma-separated
        // fields. Any value other than -1 or -2 is passed straight to addRule as a RelativeLayout
        // verb.
        String[] bannerParams = param.split(",");
        int bannerPosY = Integer.parseInt(bannerParams[2]);

        // Height is 90 dp on devices the AppLovin utility treats as tablets and 50 dp otherwise,
        // converted to pixels for the container's layout params.
        int adHeight = AppLovinSdkUtils.dpToPx(getActivity(), AppLovinSdkUtils.isTablet(getActivity()) ? 90 : 50);
        if (bannerPosY == AD_POS_Y_TOP) {
            bannerPosY = RelativeLayout.ALIGN_PARENT_TOP;
        } else if (bannerPosY == AD_POS_Y_BOTTOM) {
            bannerPosY = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }

        // Set before the load check so that onAdLoaded can reveal the banner later when no ad is
        // ready yet.
        bannerVisible = true;

        // The container is built once and keeps the ad view as its child; removeBanner is the only
        // place that clears it.
        if (bannerViewContainer == null) {
            maxLogDebug("Create Banner View Container");
            bannerViewContainer = new RelativeLayout(getActivity());
            bannerViewContainer.setBackgroundColor(bannerBgColor);
            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerViewContainer.addView(bannerView, adLayoutParams);
        }

        // Attaches the container on first show or after it has been detached; a container that is
        // already attached is not added twice.
        if (bannerViewContainer.getParent() == null) {
            getAbsLayout().addView(bannerViewContainer);
        }

        // Full width with the fixed ad height, centered horizontally and aligned by the chosen
        // rule.
        RelativeLayout.LayoutParams param_AdContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adHeight);
        param_AdContainer.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        param_AdContainer.addRule(bannerPosY);
        bannerViewContainer.setLayoutParams(param_AdContainer);

        if (bannerLoaded) {
            bannerViewContainer.setVisibility(View.VISIBLE);
            bannerView.startAutoRefresh();
            bannerDisplayed = true;
        } else {
            // With no ad loaded the container stays laid out but invisible, and refresh is paused
            // until onAdLoaded.
            bannerViewContainer.setVisibility(View.INVISIBLE);
            bannerView.stopAutoRefresh();
        }
    }

    /**
     * Keeps the container attached and only hides it; clearing bannerVisible stops a later
     * onAdLoaded from showing it again.
     */
    protected void hideBanner() {
        if (bannerViewContainer == null ) {
            return;
        }

        maxLogDebug("Hide Banner");
        bannerVisible = false;
        bannerViewContainer.setVisibility(View.INVISIBLE);
        bannerView.stopAutoRefresh();
    }

    /**
     * Detaches and destroys the banner. After this, showBanner returns early until startMaxBanner
     * builds a new view.
     */
    protected void removeBanner() {
        maxLogDebug("Remove Banner");

        if (bannerViewContainer != null) {
            hideBanner();
            getAbsLayout().removeView(bannerViewContainer);

            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerView = null;
            bannerViewContainer = null;
            bannerLoaded = false;
        }
    }

    /**
     * Returns false before startMaxInterstitial has created the ad; otherwise it reports the SDK's
     * ready state.
     */
    protected boolean isInterstitialReady(String placement) {
        if (interstitial == null) {
            return false;
        }

        if (interstitial.isReady()) {
            maxLogDebug(" ++++ Interstitial Ready. ++++");
            return true;
        } else {
            maxLogDebug(" ++++ Interstitial Not Ready. ++++");
            return false;
        }
    }

    /**
     * When no ad is ready, nothing is shown; the delayed task reloads only if the ad is still not
     * ready 2.5 seconds later, and the game has to ask again to show it.
     */
    protected void showInterstitial() {
        if (interstitial == null) {
            return;
        }

        if (interstitial.isReady()) {
            maxLogDebug("Show Interstitial.");
            interstitial.showAd();
        } else {
            maxLogDebug("Interstitial Not Ready.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!interstitial.isReady()) {
                        interstitial.loadAd();
                    }
                }
            }, 2500);
        }
    }

    protected boolean isRewardVideoReady() {
        // False until startMaxRewardedVideo has created the ad object.
        return ( rewardedVideo != null && rewardedVideo.isReady() );
    }

    /**
     * Before caching starts (startMaxRewardedVideo), rewardedVideo is null and nothing is shown.
     */
    protected void playRewardedVideo(String placement) {
        if (rewardedVideo != null && rewardedVideo.isReady()) {
            maxLogDebug("Show Rewarded Video.");
            rewardedVideo.showAd();
        } else {
            maxLogDebug("Rewarded Video Not Ready.");
        }
    }

    public void startMaxMREC() {
        mrecUnitId = WJUtils.getMetaData("MAX_MREC_ID");
        // A missing or empty MAX_MREC_ID, or one starting with "****", disables MREC, and showMREC
        // then returns early.
        if (mrecUnitId == null || mrecUnitId.isEmpty() || mrecUnitId.startsWith("****")) {
            return;
        }

        // The 300 by 250 dp view is added hidden with refresh stopped, so it loads in the
        // background until showMREC makes it visible.
        mrecView = new MaxAdView(mrecUnitId, MaxAdFormat.MREC, getActivity());
        mrecView.setListener(mrecAdListener);

        int widthPx = dip2px(getActivity(), 300);
        int heightPx = dip2px(getActivity(), 250);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(widthPx, heightPx);
        getAbsLayout().addView(mrecView, rlp);

        mrecView.setVisibility(View.GONE);
        mrecView.stopAutoRefresh();

        // Loads after 2 seconds, using the view created just above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mrecView.loadAd();
            }
        }, 2000);

        maxLogDebug("Start Caching MREC Ad. MREC ID : " + mrecUnitId);
    }

    /**
     * Expects "x|||y" with y as a fraction of screen height; the pipes are escaped because split
     * takes a regular expression.
     */
    protected void showMREC(String param){
        if (mrecUnitId == null || mrecView == null) {
            return;
        }

        maxLogDebug("Show MREC Ad with Param : " + param);
        String[] mrecParams = param.split("\\|\\|\\|");
        float mrecPosX = Float.parseFloat(mrecParams[0]);
        float mrecPosY = Float.parseFloat(mrecParams[1]);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics, available above API 16, includes system bar areas, so the fractions
        // apply to the full display rather than the app window.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ) {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }else{
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        int adWidth = dip2px(getActivity(), 300);
        int adHeight = dip2px(getActivity(), 250);
        // Worked example: on a 1080 by 1920 display, where dip2px gives 900 by 750, y 0.5 yields
        // left 1080*0.5-450=90 and top 1920*0.5-375=585. The ad centers horizontally and centers
        // vertically on y.
        int left = (int) (displayMetrics.widthPixels * 0.5 - adWidth/2);
        int top = (int) (displayMetrics.heightPixels * mrecPosY - adHeight/2);

        // Reuses the RelativeLayout params attached in startMaxMREC, which is why the cast holds;
        // only the margins and size change.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mrecView.getLayoutParams();
        layoutParams.setMargins(left, top, 0, 0);
        layoutParams.width = adWidth;
        layoutParams.height = adHeight;
        mrecView.setLayoutParams(layoutParams);

        mrecView.setVisibility(View.VISIBLE);
        mrecView.startAutoRefresh();
        mrecView.requestLayout();
    }

    protected void hideMREC() {
        // GONE also removes the view from layout, and refresh stops while it is hidden.
        if(mrecView != null) {
            mrecView.setVisibility(View.GONE);
            mrecView.stopAutoRefresh();
        }
    }

    public void startMaxInterstitial() {
        interstitialUnitId = WJUtils.getMetaData("MAX_INTERSTITIAL_ID");
        maxLogDebug("Interstitial ID : " + interstitialUnitId);
        // Unlike banner and MREC, no metadata check runs here; the id from MAX_INTERSTITIAL_ID is
        // passed to the SDK as read.
        interstitial = new MaxInterstitialAd(interstitialUnitId, getActivity());
        interstitial.setListener(interstitialAdListener);

        // Loads after half a second; later loads come from the listener after close, failure or
        // display failure.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitial.loadAd();
            }
        }, 500);
    }

    public void startMaxRewardedVideo(){
        rewardedVideoUnitId = WJUtils.getMetaData("MAX_VIDEO_ID");
        maxLogDebug("Rewarded Video Id : " + rewardedVideoUnitId);
        // Rewarded ads come from the SDK's getInstance factory rather than a constructor, keyed by
        // the unit id from MAX_VIDEO_ID.
        rewardedVideo = MaxRewardedAd.getInstance(rewardedVideoUnitId, getActivity());
        rewardedVideo.setListener(rewardedVideoListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedVideo.loadAd();
            }
        }, 500);

    }

    //******************* Max Listener

    private MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener() {

        @Override
        public void onAdLoaded(final MaxAd ad) {
            maxLogDebug("Banner Loaded.");
            // A show request made before loading finished is completed here: bannerVisible causes
            // the reveal and starts refresh.
            bannerLoaded = true;

            if(bannerVisible) {
                bannerViewContainer.setVisibility(View.VISIBLE);
                bannerView.startAutoRefresh();
                bannerDisplayed = true;
                bannerViewContainer.requestLayout();
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            maxLogDebug("Banner Displayed.");
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, int errorCode) {
            maxLogDebug("Banner Display Failed. Error Code - " + errorCode);
        }

        @Override
        public void onAdLoadFailed(final String placement, final int errorCode) {
            maxLogDebug("Banner Load Failed. Error Code - " + errorCode + ", Msg -" + placement);

            // bannerVisible is kept, so the container is only hidden and a later successful load
            // reveals it again.
            bannerLoaded = false;
            bannerDisplayed = false;

            if( bannerVisible ) {
                bannerViewContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
            maxLogDebug("Banner Collapsed.");
        }

        @Override
        public void onAdExpanded(final MaxAd ad) {
            maxLogDebug("Banner Expanded.");
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Banner Clicked.");
            // Click callbacks share id 122, and the param names the format: "1" banner, "6" MREC,
            // "2" interstitial, "3" rewarded.
            call_cpp_back(0, "1", 122);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            maxLogDebug("Banner Hidden.");
        }
    };

    private MaxAdViewAdListener mrecAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(final MaxAd ad) {
            maxLogDebug("MREC Ad Expaneded.");
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
            maxLogDebug("MREC Ad Collapsed.");
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            maxLogDebug("MREC Ad Loaded.");
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("MREC Ad Displayed.");
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("MREC  Ad Hidden.");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("MREC Ad Load Failed. Error Code : " + errorCode);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            maxLogDebug("MREC Ad Display Failed.");
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("MREC Ad Clicked.");
            call_cpp_back(0, "6", 122);
        }
    };

    private MaxAdListener interstitialAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            interstitialRetryCount = 0;
            maxLogDebug("Interstitial Loaded.");
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("Interstitial Displayed.");
            // 119 and 120 bracket the interstitial on screen for the native side.
            call_cpp_back(0, "", 119);
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("Interstitial Hidden.");
            call_cpp_back(0, "", 120);
            // Starts caching the next interstitial as soon as one closes, so the next show request
            // can be served.
            interstitial.loadAd();
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("Interstitial Load Failed. Error Code : " + errorCode + ", Msg - " + adUnitId);
            // Interstitial ad failed to load, retry with exponentially growing delays
            interstitialRetryCount++;
            // Delay is 2 to the power of the failure count in seconds: 2 s after the first
            // failure, 8 s after the third and 64 s after the sixth. It keeps doubling while
            // failures continue and resets when onAdLoaded fires.
            long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, interstitialRetryCount ) );

            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    interstitial.loadAd();
                }
            }, delayMillis );
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            // Interstitial ad failed to display, load the next ad
            interstitial.loadAd();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Interstitial Clicked.");
            call_cpp_back(0, "2", 122);
        }
    };

    private MaxRewardedAdListener rewardedVideoListener = new MaxRewardedAdListener() {

        @Override
        public void onAdLoaded(final MaxAd ad) {
            rewardedRetryCount = 0;
            maxLogDebug("Rewarded Video Loaded.");

        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("Rewarded Video Displayed");
            // 54 and 55 bracket the rewarded ad on screen for the native side.
            call_cpp_back(0, "", 54);
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("Rewarded Video Hidden");
            call_cpp_back(0, "", 55);
            // Reloads right after closing so the next rewarded ad is ready.
            rewardedVideo.loadAd();
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("Rewarded Video Load Failed. Error Code - " + errorCode + ", Msg - " + adUnitId);
            rewardedRetryCount++;
            // Same doubling backoff as interstitials, driven by rewardedRetryCount.
            long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, rewardedRetryCount ) );

            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    rewardedVideo.loadAd();
                }
            }, delayMillis );
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            maxLogDebug("Rewarded Video Display Failed. Error Code - " + errorCode);
            // Sends the same 55 as a normal close, so the game leaves its waiting state even
            // though the ad never showed.
            call_cpp_back(0, "", 55);
            rewardedVideo.loadAd();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Rewarded Video Clicked.");
            call_cpp_back(0, "3", 122);
        }

        @Override
        public void onRewardedVideoStarted(final MaxAd ad) {
            maxLogDebug("Rewarded Video Started.");
        }

        @Override
        public void onRewardedVideoCompleted(final MaxAd ad) {
            maxLogDebug("Rewarded Video Completed.");
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            maxLogDebug("Rewarded Video Reward User : " + reward.getAmount());
            // The reward callback carries only code 1 and id 53; the reward amount is logged but
            // not passed on.
            call_cpp_back(1, "", 53);
        }
    };
}
