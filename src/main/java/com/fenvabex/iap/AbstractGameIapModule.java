/*
 * Base class for in-app-purchase modules that routes integer-coded messages from native code to
 * overridable hooks. Every hook does nothing by default, except the rewarded-action hook, which
 * shows a toast. onReceiveCppMessage dispatches one-way codes to the hooks.
 * onReceiveCppMessageAndReturn returns fixed strings for certain query codes, but only when the
 * only_iap_module metadata flag is set. The lifecycle callbacks are empty, so a subclass overrides
 * only what it needs.
 */
package com.fenvabex.iap;

import android.content.Intent;

import com.fenvabex.modules.IModule;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.ToastUtils;

public abstract class AbstractGameIapModule implements IModule {

    /**
     * Read from app metadata once per instance, when the instance is built. It gates both the
     * fixed query replies and the rewarded-action toast.
     */
    private boolean onlyIap = MetaDataUtils.getBooleanValue("only_iap_module");

    /**
     * Every module instance shares the one PurchaseRule singleton.
     */
    public PurchaseRule getRule() {
        return PurchaseRule.getInstance();
    }

    protected boolean enableCustomExitDialog() {
        return false;
    }

    protected void showCustomExitDialog() {
    }

    protected void openCasualGamesPage() {
    }

    protected void showSignInButton(String position) {
    }

    protected void hideSignInButton(String position) {
    }

    protected void checkUnFinishOrder() {
    }

    protected void doPurchase(String productId) {
    }

    /**
     * The default shows a fixed toast. It is reached from code 51, and only when the only-IAP flag
     * is set.
     */
    protected void reviewChannelRewardedAction() {
        ToastUtils.show("暂无广告，请稍后再试");
    }

    @Override
    public void onApplicationCreate() {
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public void onTerminate() {
    }

    /**
     * Returns null for every code when the flag is off, and for any unlisted code, so callers must
     * handle null. For example, with the flag on, what=52 or 118 gives "0" and what=102 gives
     * "{0,0}".
     */
    @Override
    public String onReceiveCppMessageAndReturn(int what, String info) {
        if (!onlyIap) {
            return null;
        }
        switch (what) {
            case 36:
                return "N";
            case 52:
            case 118:
                return "0";
            case 102:
                return "{0,0}";
            case 57:
                return "N";
        }
        return null;
    }

    @Override
    public void onReceiveCppMessage(int what, String info) {
        // info is the product id for code 11 and the position for codes 115 and 116; the other
        // codes ignore it. Unlisted codes are dropped silently.
        switch (what) {
            case 11:
                doPurchase(info);
                break;
            case 137:
                checkUnFinishOrder();
                break;
            case 16:
                // The exit dialog is shown only when a subclass turns enableCustomExitDialog on.
                if (enableCustomExitDialog()) showCustomExitDialog();
                break;
            case 115:
                showSignInButton(info);
                break;
            case 116:
                hideSignInButton(info);
                break;
            case 7000:
                openCasualGamesPage();
                break;
            case 51:
                if (onlyIap) reviewChannelRewardedAction();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
