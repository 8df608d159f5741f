/*
 * Drives the more-games promotion ad from native messages and Activity lifecycle events. When the
 * channel meta-data is AUDIT or AIYOUXI, or enable_promote_ads is false, the ad-facing methods
 * return early; the tracking messages 145 and 146 are not checked. The module remembers whether
 * native code last asked for the button to be shown and with which parameters, so
 * showMoreGameButton can restore it after hideMoreGameButton forced it hidden. The ad's shown and
 * closed events are forwarded to native code as messages 68 and 69.
 */
package com.fenvabex.modules;

import android.content.Intent;
import android.util.Log;

import com.fenvabex.libpromo.IPromoteAdListener;
import com.fenvabex.libpromo.PromoteMoreGameAd;
import com.fenvabex.libpromo.tracker.PromoteTracker;
import com.fenvabex.utils.MetaDataUtils;

import wj.utils.WJUtils;

/**
 * Priority 999 puts this module ahead of unannotated modules (priority 0) once ModuleProvider
 * sorts the registry.
 */
@ModulePriority(999)
public class MoreGameModule implements IModule {
    private String mMoreGameShowParams;
    private boolean mLastTimeIsVisible;
    /**
     * Set by hideMoreGameButton; while it is true, message 19 records the request but does not
     * show the button.
     */
    private boolean mForceHide;
    private boolean mMoreGameDosabled;
    /**
     * Set by message 146 so that the next message 25 does not track the same click a second time.
     */
    private boolean MGClickEventSended;

    public MoreGameModule(){
        String channelName = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        boolean need = MetaDataUtils.getBooleanValue("enable_promote_ads");
        mMoreGameDosabled = ("AUDIT".equals(channelName) || "AIYOUXI".equals(channelName) || !need);
    }

    @Override
    public void onApplicationCreate() {

    }

    public void hideMoreGameButton() {
        if (mMoreGameDosabled) return;
        mForceHide = true;
        PromoteMoreGameAd.getInstance().hideMoreGameButton();
    }

    public boolean moreGameLastTimeIsVisible() {
        return mLastTimeIsVisible;
    }

    @Override
    public void onActivityCreate() {
        if (mMoreGameDosabled) {
            Log.d("WJUtilsAndroid", "MoreGame ad disabled.");
            return;
        }
        Log.d("WJUtilsAndroid", "MoreGame ad create.");
        // The ad must be initialized with the activity from ModuleProvider before getInstance is
        // used, so that activity must already be set.
        PromoteMoreGameAd.initMoreGameAd(ModuleProvider.get().getActivity());
        PromoteMoreGameAd.getInstance().loadAd();
        PromoteMoreGameAd.getInstance().setPromoteAdListener(new IPromoteAdListener.PromoteAdDefaultListener() {

            @Override
            public void onShown() {
                //更多游戏广告显示的时候调用
                WJUtils.sendMessageToCppOnlyUnity(68, 0, "");
            }

            @Override
            public void onClose() {
                //更多游戏广告关闭的时候调用
                WJUtils.sendMessageToCppOnlyUnity(69, 0, "");
            }
        });
    }

    @Override
    public void onActivityResume() {
        if (mMoreGameDosabled) return;
        PromoteMoreGameAd.getInstance().onResume();
    }

    @Override
    public void onActivityPause() {
        if (mMoreGameDosabled) return;
        // Pausing the activity stops the ad rather than pausing it.
        PromoteMoreGameAd.getInstance().onStop();
    }

    @Override
    public void onActivityDestroy() {
        if (mMoreGameDosabled) return;
        PromoteMoreGameAd.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onReceiveCppMessage(int type, String contentAfter) {
        switch (type) {
            case 19: // 显示 MoreGame 按钮
                Log.d("WJUtilsAndroid", "MoreGame button shown.");
                if (mMoreGameDosabled) break;
                mLastTimeIsVisible = true;
                // Stored so showMoreGameButton can show the button again with the same parameters.
                mMoreGameShowParams = contentAfter;
                if (!mForceHide) {
                    PromoteMoreGameAd.getInstance().showMoreGameButton(contentAfter);
                }
                break;
            case 20: // 隐藏 MoreGame 按钮
                Log.d("WJUtilsAndroid", "MoreGame button hide.");
                if (mMoreGameDosabled) break;
                mLastTimeIsVisible = false;
                PromoteMoreGameAd.getInstance().hideMoreGameButton();
                break;
            case 25:
                Log.d("WJUtilsAndroid", "MoreGame dialog show.");
                if (mMoreGameDosabled) break;
                // For example, 146 followed by 25 tracks the click once, through 146, while 25
                // alone tracks it here; either way the flag is cleared afterwards.
                if (!MGClickEventSended) {
                    PromoteTracker.trackMoreGameEntry().click().entry("moregame_butt_game_own").start();
                }
                PromoteMoreGameAd.getInstance().show();
                MGClickEventSended = false;
                break;
            case 145:
                PromoteTracker.trackMoreGameEntry().show().entry("moregame_butt_game_own").start();
                break;

            case 146:
                MGClickEventSended = true;
                PromoteTracker.trackMoreGameEntry().click().entry("moregame_butt_game_own").start();
                break;
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int type, String contentAfter) {
        // Both queries check the same loaded state but answer in different encodings, "1"/"0" and
        // "Y"/"N"; any other type returns null.
        switch (type) {
            case 79: { //  返回是否有 MoreGame 广告资源
                if (mMoreGameDosabled) return "0";
                return PromoteMoreGameAd.getInstance().isLoaded()?"1":"0";
            }

            case 1107: { //  返回是否有 MoreGame 广告资源
                if (mMoreGameDosabled) return "N";
                return PromoteMoreGameAd.getInstance().isLoaded()?"Y":"N";
            }
        }
        return null;
    }

    /**
     * Reuses the parameters from the last message 19; they are null if that message never arrived.
     */
    public void showMoreGameButton() {
        if (mMoreGameDosabled) return;
        mForceHide = false;
        PromoteMoreGameAd.getInstance().showMoreGameButton(mMoreGameShowParams);
    }
}
