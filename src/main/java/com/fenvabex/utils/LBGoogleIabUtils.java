/*
 * Bridges Google Play in-app billing, through IabHelper, to native and C# callers. registerIab
 * checks for Play services, reads the manifest key and a bundled plist of product ids into three
 * static lists, then starts the helper. The helper's setup callback registers a purchases-updated
 * receiver and queries inventory into mInfoSyncListener, which fills detailMap, writes a localized
 * plist and derives a subscription expiry. purchaseItem works only after that sync; its flow ends
 * in mPurchaseFinishedListener. That listener either hands the receipt to the C# callback
 * (SDKValidation) or consumes and grants the item directly, and sends already-owned items through
 * mPurchaseRetryListener. Almost all state is static, so every instance shares the helper, the
 * lists, the pending purchase and the callback.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.android.iab.IabBroadcastReceiver;
import com.android.iab.IabHelper;
import com.android.iab.Inventory;
import com.android.iab.Purchase;
import com.android.iab.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvabex.utils.max.R;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wj.utils.WJUtils;

/**
 * Implements the broadcast listener only so the setup callback can register this object for
 * purchase-update broadcasts; receivedBroadcast just logs.
 */
public class LBGoogleIabUtils implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Relative path "store/productInfo.plist", used once under the APK assets for reading product
     * ids and once under the app files dir for writing the synced details.
     */
    private static String IAP_FOLDER_PATH = "store";
    private static String IAP_FILE_NAME = "productInfo.plist";

    /**
     * Joins fields in every string sent through callIabCSharpFunc, e.g. a successful subscription
     * sends "12110##@##0##@##sku##@##".
     */
    private static final String IabJniParamSeparator = "##@##";

    /**
     * Set through setIabJniCallback; every SDKValidation result and the subscription status check
     * are reported through it.
     */
    public interface IabJniCallbackInterface {
        /**
         * Callback into the C# side.
         *
         * @param jsonResult result parameters joined by IabJniParamSeparator.
         */
        void callIabCSharpFunc(String jsonResult);
    }

    // Purchase Result Code for Default Entitlement Type
    public enum IabResult {
        /**
         * The int value, not the name, is what callbacks send as the error code field, e.g.
         * UserCancelled travels as "100".
         */
        Success(0),
        RepeatedPuchase(1),
        UserCancelled(100),
        InvalidReceipt(200),
        InvalidSku(300),
        Other(400);

        IabResult(int i) {
            value = i;
        }

        /**
         * Private, but read directly by the outer class, which Java allows for nested types.
         */
        private int value;
    }

    // JNI Callback Action.
    public enum IabCallbackAction {
        /**
         * SyncFinished is sent alone and 5 s after a sync, PurchaseFinished carries code and sku
         * (plus receipt fields on success), and SubscriptionStatusChecked carries the expiry
         * seconds.
         */
        SyncFinished(12100),
        PurchaseFinished(12110),               // parameters are joined by IabJniParamSeparator.
        SubscriptionStatusChecked(12200);

        IabCallbackAction(int i) {
            value = i;
        }

        private int value;
    }

    // Iab Type
    public enum LBIabType {
        /**
         * setIabInfo has no branch for this value, so it falls into the final else and is stored
         * as an entitlement.
         */
        IAB_RESERVED,
        IAB_CONSUMABLE,
        IAB_ENTITLEMENT,
        IAB_SUBSCRIPTION
    }

    // Validation Type
    public enum ValidationType {
        /**
         * None consumes and grants through LBMaxUtils/WJUtils inside this class, while
         * SDKValidation passes results to the C# callback and defers consumption to
         * finishTransaction.
         */
        None,
        SDKValidation
    }

    private static final String LOG_TAG = "FENVABEX_GP_IAB";
    /**
     * Null means setup has not finished, failed or was disposed; every listener and public entry
     * point checks it first and does nothing when it is null.
     */
    private static IabHelper iabHelper;
    /**
     * Set to true only by a successful inventory sync; purchaseItem returns early until then.
     */
    private static boolean iabSynced;
    // currently available IAB Item Details  ( can be queried from GooglePlay server )
    private static Map<String, SkuDetails> detailMap = new HashMap<String, SkuDetails>();
    /**
     * Read at each branch point rather than captured, so changing it between a purchase launch and
     * its callback changes how that purchase is handled.
     */
    private static ValidationType valiationType = ValidationType.None;

    /**
     * Assigned in registerIab and used for receiver registration, asset and file access and alert
     * strings, so the methods that use it need a prior registerIab.
     */
    private static Activity targetActivity = null;
    /**
     * Only used by onSuccessfulPurchase, which therefore depends on registerIab having stored it.
     */
    private static LBMaxUtils utils = null;

    // a Flag to recored current purchase result ( Repeated or not )
    private static boolean purchaseRetryStatus = false;

    /**
     * Holds the receipt awaiting finishTransaction in SDKValidation mode; the consume listener
     * clears the sku, not this field.
     */
    private static Purchase currentPurchase = null;
    /**
     * Set by purchaseItem before the flow starts so failure paths, where the Purchase object may
     * be null, can still report and classify the sku; cleared on completion, when nothing is
     * owned, or when its consumption finishes.
     */
    private static String currentPurchaseSku = null;
    // Developer Specified GooglePlay IAB base64 Key.
    private static String base64PublicKey;

    // Parameters for Subscription Checking.
    private long subscriptionExpiryTime = 0L;
    /**
     * Expiry is computed as current epoch seconds plus this, e.g. at 1000 s it becomes 605800, and
     * it only ever moves forward.
     */
    private static final long WEEK_SECONDS = 604800L;                   // One week in seconds

    // IAB Sync Event Callback
    IabBroadcastReceiver mBroadcastReceiver;

    // Support Consumable/Entitlement/Subscription
    private static ArrayList<String> consumableItems = new ArrayList<String>();
    /**
     * Plain lists queried with contains; setIabInfo appends without checking, so a repeated id is
     * stored twice.
     */
    private static ArrayList<String> entitlementItems = new ArrayList<String>();
    private static ArrayList<String> subscriptionItems = new ArrayList<String>();

    /**
     * Gates only IabLog; readLocalIabInfo and printStackTrace calls still write regardless.
     */
    private static boolean IabLogEnabled = false;

    /**
     * Passed to both launch flows; handleActivityResult recognizes the returning result by this
     * code.
     */
    private static final int RC_REQUEST = 10201;               // Request code for iab purchase flow. ( can be unique or constant )

    /**
     * When true, owned entitlements take the consumable paths: retried, consumed by
     * finishTransaction and so purchasable again.
     */
    private static boolean consumeEntitlementInTesting = false;

    /**
     * Static, so the callback set through any instance is used by all of them.
     */
    private static IabJniCallbackInterface iabJniCallback = null;

    /**
     * Instance method writing the shared static field; passing null silences every C#
     * notification.
     */
    public void setIabJniCallback(IabJniCallbackInterface callback) {
        LBGoogleIabUtils.iabJniCallback = callback;
    }

    /**
     * There is no matching disable; once set, logging stays on for the process.
     */
    public static void enableIabLog() {
        IabLogEnabled = true;
    }

    // Sends the subscription expiry time to native code as a string.
    public void checkSubscriptionExpiryTime() {
        // Sends the expiry in epoch seconds as a decimal string, "0" if no subscription has been
        // seen.
        WJUtils.call_cpp_back(0, new Long(subscriptionExpiryTime).toString(), 127);
    }

    /**
     * Google Iab Subscription Status Checking through JNI Callback Function.
     */
    public void checkSubscriptionStatus() {
        // Skips silently without a callback; otherwise sends e.g. "12200##@##605800".
        if (iabJniCallback != null) {
            int actionValue = IabCallbackAction.SubscriptionStatusChecked.value;
            long expiryTimeLong = subscriptionExpiryTime;
            String separator = IabJniParamSeparator;
            iabJniCallback.callIabCSharpFunc("" + actionValue + separator + expiryTimeLong);
        }
    }

    /**
     * Unified Log Function.
     *
     * @param msg log message.
     */
    private void IabLog(String msg) {
        // Returns before touching Log so disabled logging costs only the string concatenation done
        // by callers.
        if (!IabLogEnabled) {
            return;
        }
        Log.d(LOG_TAG, msg);
    }

    /**
     * Enable/Disable consumption for the unavailable iab entitlement items in testing.
     * Designers may want to allow the unavailable iab entitlement to be purchased again
     * to test the entitlement functions.
     * <p>
     * Default Value is false.
     *
     * @param enable whether owned entitlement items are consumed like consumables.
     */
    public static void enableConsumeEntitlementInTesting(boolean enable) {
        // Read by the failure branch for response 7 and by finishTransaction.
        consumeEntitlementInTesting = enable;
    }

    /**
     * Enable/Disable Developer Side validation. With SDKValidation, consumable purchases
     * are only consumed through finishTransaction(); otherwise they are consumed directly.
     * <p>
     * DEFAULT type is None.
     *
     * @param type None | SDKValidation
     */
    public static void setValidationType(ValidationType type) {
        // Should be set before purchases start, since listeners check it when callbacks arrive.
        valiationType = type;
    }

    /**
     * Set IAB Item information in Google IAB.
     *
     * @param type    Consumable | Entitlement | Subscription
     * @param iabInfo String parameters
     */
    public static void setIabInfo(LBIabType type, String iabInfo) {
        // Each call appends one id; the lists later feed the inventory query and decide consume
        // versus grant.
        if (type == LBIabType.IAB_CONSUMABLE) {
            consumableItems.add(iabInfo);
        } else if (type == LBIabType.IAB_ENTITLEMENT) {
            entitlementItems.add(iabInfo);
        } else if (type == LBIabType.IAB_SUBSCRIPTION) {
            subscriptionItems.add(iabInfo);
        } else {
            // Reached only by IAB_RESERVED (or null), which is treated as an entitlement.
            entitlementItems.add(iabInfo);
        }
    }

    /**
     * Register IAB with target Activity and GooglePlay server will notify the
     * IAB info sync event when it finished.
     *
     * @param activity          host activity.
     * @param utilsCPPInterface CPP callback interface.
     */
    public void registerIab(Activity activity, LBMaxUtils utilsCPPInterface) {
        // Returns before any state is stored, so iabHelper stays null and the rest of the class
        // does nothing.
        if (!isGooglePlayServicesAvailable(activity)) {
            return;
        }
        targetActivity = activity;
        utils = utilsCPPInterface;

        // Obtain Base64Public Key from AndroidManifext.xml
        base64PublicKey = WJUtils.getMetaData("GOOGLE_IAB_SIGNATURE_BASE64");
        // Stops before reading the plist or creating the helper, leaving the class unregistered.
        if (base64PublicKey == null || base64PublicKey.length() == 0) {
            WJUtils.alert("GooglePlay IAB", "Please set GooglePlay IAB Base64 Public Key in AndroidManifext.xml.");
            return;
        }
        // Must follow the targetActivity assignment, because it opens assets through it, and
        // precede the sync, which queries the lists it fills.
        readLocalIabInfo();

        // Built before startSetup, and the setup callback checks the static field again because
        // unRegisterIab may have disposed it meanwhile.
        iabHelper = new IabHelper(activity, base64PublicKey);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(com.android.iab.IabResult result) {
                if (result.isSuccess()) {
                    // Guards against disposal between startSetup and this callback.
                    if (iabHelper == null) {
                        return;
                    }
                    // Passes this object as the listener, so broadcasts land in receivedBroadcast.
                    mBroadcastReceiver = new IabBroadcastReceiver(LBGoogleIabUtils.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // Registered only after a successful setup; unRegisterIab checks
                    // mBroadcastReceiver before unregistering.
                    targetActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    IabLog("Google IAB Helper Setup Success.");
                    // Start sync IAP Items with GooglePlay and get the localized iap info.
                    refreshIabInfo();
                } else {
                    IabLog("Google IAB Helper Setup Fails.");
                    // Disposes the helper and nulls it, so later purchases and queries return
                    // immediately.
                    unRegisterIab();
                }
            }
        });
    }

    /**
     * Releases the broadcast receiver and the IAB helper.
     */
    public void unRegisterIab() {
        // Any exception from unregistering or disposing is caught and printed, so the method never
        // throws.
        try {
            if (mBroadcastReceiver != null)
                targetActivity.unregisterReceiver(mBroadcastReceiver);
            if (iabHelper != null) {
                // Nulling after dispose makes every pending listener return at its iabHelper null
                // check.
                iabHelper.disposeWhenFinished();
                iabHelper = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The local iap info will be parsed into the static ArrayLists for SDK side.
     */
    public void readLocalIabInfo() {
        try {
            // Opens e.g. "store/productInfo.plist" from the APK assets; a missing file lands in
            // the IOException handler and leaves the lists unchanged.
            InputStream in = targetActivity.getAssets().open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME);
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(new PListXMLHandler());
            parser.parse(in);

            // Expects the plist root to be an array of dicts; any other shape throws
            // ClassCastException, which is not caught here.
            Array root = (Array) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
            // Shared default value "1", so a dict without productType is treated as consumable.
            final com.longevitysoft.android.xml.plist.domain.String defaultProductType = new com.longevitysoft.android.xml.plist.domain.String();
            defaultProductType.setValue("1");

            for (PListObject plistObject : root) {
                Dict dict = (Dict) plistObject;

                com.longevitysoft.android.xml.plist.domain.String pProductID = dict.getConfiguration("productID");
                com.longevitysoft.android.xml.plist.domain.String pProductType = dict.getConfigurationWithDefault("productType", defaultProductType);

                String productID = pProductID.getValue();
                String productTypeString = pProductType.getValue();

                // Integer.parseInt throws NumberFormatException for a non-numeric type, which is
                // not caught and propagates out of registerIab.
                int productType = Integer.parseInt(productTypeString);
                // Type 1 maps to consumable and 2 to entitlement; any other number, e.g. 0 or 3,
                // maps to subscription.
                if (productType == 1) {
                    setIabInfo(LBIabType.IAB_CONSUMABLE, productID);
                } else if (productType == 2) {
                    setIabInfo(LBIabType.IAB_ENTITLEMENT, productID);
                } else {
                    setIabInfo(LBIabType.IAB_SUBSCRIPTION, productID);
                }
                Log.d(LOG_TAG, "Read Local Iab Info - Iab ID : " + productID + ", Iab Type - " + productType);

            } // End of For Loop.
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.");
        }
    }

    /**
     * Refresh Iab Info with Google IAB Server Asynchronously
     */
    public void refreshIabInfo() {
        // Does nothing before setup completes or after disposal.
        if (iabHelper == null) {
            return;
        }
        try {
            // Consumables and entitlements go in one in-app sku list and subscriptions in a
            // separate one; the true flag asks for sku details, which mInfoSyncListener stores in
            // detailMap.
            ArrayList<String> skuList = new ArrayList<String>(consumableItems);
            skuList.addAll(entitlementItems);
            ArrayList<String> subscriptionSkuList = new ArrayList<String>();
            subscriptionSkuList.addAll(subscriptionItems);
            iabHelper.queryInventoryAsync(true, skuList, subscriptionSkuList, mInfoSyncListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // A query already running means this refresh is dropped, not queued.
            e.printStackTrace();
        }
    }

    /**
     * Passes an activity result on to the IAB helper.
     *
     * @param requestCode request code of the activity result.
     * @param resultCode  result code of the activity result.
     * @param data        result data.
     * @return true if the IAB helper handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        IabLog("IabUtils onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a helper the result is reported unhandled so the host activity can process it.
        if (iabHelper == null) {
            return false;
        }

        // The helper returns false for results not matching its pending purchase request code.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            return false;
        } else {
            IabLog("onActivityResult handled by IABHelper.");
            return true;
        }
    }

    /**
     * Notifies both the LBMaxUtils interface and WJUtils; needs utils from registerIab.
     */
    public void onSuccessfulPurchase(String sku) {
        utils.getInterface().iapSuccess(sku);
        WJUtils.iapSuccess(sku);
    }

    /**
     * With SDKValidation it caches the purchase and reports success to C# with no receipt fields;
     * otherwise it grants directly and extends the local expiry by one week.
     */
    public void onSuccessfulSubscription(Purchase purchase) {
        if (valiationType == ValidationType.SDKValidation) {
            IabLog("Subscription Purchase Success : " + purchase.getSku());
            currentPurchase = purchase;
            if (iabJniCallback != null) {
                int callbackType = IabCallbackAction.PurchaseFinished.value;
                int errorCode = IabResult.Success.value;
                String skuString = purchase.getSku();
                iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString + IabJniParamSeparator);
            }
        } else {
            WJUtils.getInstance().getInterface().iapSuccess(purchase.getSku());
            WJUtils.iapSuccess(purchase.getSku());
            IabLog("Subscription Purchase Success : " + purchase.getSku());
            // E.g. at 1000 s the candidate is 605800, stored only if later than the current
            // expiry, so repeated calls never shorten it.
            long expiryTime = System.currentTimeMillis() / 1000L + WEEK_SECONDS;
            if (expiryTime > subscriptionExpiryTime) {
                subscriptionExpiryTime = expiryTime;
            }
        }
    }

    // Successful Purchase Process.
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Central purchase outcome handler: failure branches by response code and validation type,
        // success branches by validation type and item list.
        public void onIabPurchaseFinished(com.android.iab.IabResult result, Purchase purchase) {
            IabLog("Purchase finished: " + result + ", purchase: " + purchase);

            // Returns when the helper was disposed before the flow came back.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                IabLog("Google IAB Error Purchasing: " + result);
                // Response 7 is handled as an already-owned item: consumables (and entitlements
                // under the testing flag) are recovered through the retry query instead of
                // failing.
                if (result.getResponse() == 7) {
                    if (valiationType == ValidationType.SDKValidation) {
                        // Setting purchaseRetryStatus first tells mPurchaseRetryListener that this
                        // recovery should also grant a consumable it consumes.
                        if (consumableItems.contains(currentPurchaseSku) || (consumeEntitlementInTesting && entitlementItems.contains(currentPurchaseSku))) {
                            try {
                                purchaseRetryStatus = true;
                                // The query's result arrives in mPurchaseRetryListener, which
                                // matches currentPurchaseSku against owned items.
                                iabHelper.queryInventoryAsync(mPurchaseRetryListener);
                                // The item/subscription can be purchased again during developing phase.
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                IabLog("Google IAB Async Consuming in Progress.");
                            }
                        } else {
                            // An owned entitlement under SDKValidation is reported as
                            // RepeatedPuchase, e.g. "12110##@##1##@##sku"; an owned subscription
                            // sends nothing.
                            if (entitlementItems.contains(currentPurchaseSku)) {
                                WJUtils.alert(targetActivity.getString(R.string.purchase_fail_title), targetActivity.getString(R.string.purchase_owned_msg));
                                if (iabJniCallback != null) {
                                    int callbackType = IabCallbackAction.PurchaseFinished.value;
                                    int errorCode = IabResult.RepeatedPuchase.value;
                                    String skuString = currentPurchaseSku;
                                    iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString);
                                }
                            }
                            return;
                        }
                    } else {
                        // Same recovery test as the SDKValidation branch, but the retry listener
                        // will consume and grant locally.
                        if (consumableItems.contains(currentPurchaseSku) || (consumeEntitlementInTesting && entitlementItems.contains(currentPurchaseSku))) {
                            try {
                                purchaseRetryStatus = true;
                                iabHelper.queryInventoryAsync(mPurchaseRetryListener);
                                // The item/subscription can be purchased again during developing phase.
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                // Clears the flag on failure so a later unrelated retry query does
                                // not grant a consumable.
                                purchaseRetryStatus = false;
                                IabLog("Google IAB Async Consuming in Progress.");
                            }
                        } else {
                            // Owned entitlement items are recovered from the inventory, subscriptions directly.
                            WJUtils.alert(targetActivity.getString(R.string.purchase_fail_title), targetActivity.getString(R.string.purchase_owned_msg));
                            // Owned entitlements are re-queried without the flag; the retry
                            // listener grants non-consumables regardless of it.
                            if (entitlementItems.contains(currentPurchaseSku)) {
                                try {
                                    iabHelper.queryInventoryAsync(mPurchaseRetryListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    IabLog("Google IAB Async Consuming in Progress.");
                                    currentPurchaseSku = null;
                                }
                            } else {
                                // Subscriptions are granted straight from the purchase when one is
                                // supplied; the pending sku is cleared either way.
                                if (purchase != null) {
                                    onSuccessfulSubscription(purchase);
                                }
                                currentPurchaseSku = null;
                            }
                        }

                    }

                } else {
                    // Every failure other than response 7 shows the generic failure alert before
                    // reporting.
                    WJUtils.alert(targetActivity.getString(R.string.purchase_fail_title), targetActivity.getString(R.string.purchase_fail_msg));
                    // The -1005 code, marked as user cancel, maps to UserCancelled (100); all
                    // other codes map to Other (400).
                    if (result.getResponse() == -1005) // user cancel
                    {
                        if (valiationType == ValidationType.SDKValidation) {
                            if (iabJniCallback != null) {
                                int callbackType = IabCallbackAction.PurchaseFinished.value;
                                int errorCode = IabResult.UserCancelled.value;
                                String skuString = currentPurchaseSku;
                                iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString);
                            }
                        } else {
                            // Non-SDK mode reports the cancel as "1" through the native callback,
                            // against "2" for other failures.
                            WJUtils.call_cpp_back(0, "1", 129);
                        }
                    } else {
                        if (valiationType == ValidationType.SDKValidation) {
                            if (iabJniCallback != null) {
                                int callbackType = IabCallbackAction.PurchaseFinished.value;
                                int errorCode = IabResult.Other.value;
                                String skuString = currentPurchaseSku;
                                iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString);
                            }
                        } else {
                            WJUtils.call_cpp_back(0, "2", 129);
                        }
                    }
                }
                // Every failure path ends here, so nothing below runs for a failed result.
                return;
            }

            // The payload check runs before any grant or report; a false result drops the purchase
            // without notifying anyone.
            if (!verifyDeveloperPayload(purchase)) {
                IabLog("Google IAB Error purchasing. Authentication failed.");
                return;
            }

            IabLog("Google IAB Purchase successful. ");
            // A completed purchase clears any leftover retry flag.
            purchaseRetryStatus = false;

            // SDKValidation sends subscriptions through onSuccessfulSubscription and caches other
            // purchases for finishTransaction.
            if (valiationType == ValidationType.SDKValidation) {
                if (subscriptionItems.contains(purchase.getSku())) {
                    onSuccessfulSubscription(purchase);
                } else {
                    currentPurchase = purchase;
                    if (iabJniCallback != null) {
                        int callbackType = IabCallbackAction.PurchaseFinished.value;
                        int errorCode = IabResult.Success.value;
                        String skuString = purchase.getSku();
                        String base64Public = base64PublicKey;
                        String payload = purchase.getOriginalJson();
                        String signature = purchase.getSignature();
                        String token = purchase.getToken();
                        // Seven fields: action, code, sku, public key, original JSON, signature
                        // and token, all joined by the separator.
                        iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString + IabJniParamSeparator + base64Public + IabJniParamSeparator + payload + IabJniParamSeparator + signature + IabJniParamSeparator + token);
                    }
                }
            } else {
                // Without SDK validation the item list decides the handling: consume and grant,
                // grant only, or subscription handling.
                IabLog("Without Server Verification. Consume all consumable Items Directly.");
                try {
                    // Only consume the consumable products.
                    if (consumableItems.contains(purchase.getSku())) {
                        // The grant follows the consume request without waiting for its result; if
                        // consumeAsync throws, the grant line is skipped.
                        iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        onSuccessfulPurchase(purchase.getSku());
                    } else if (entitlementItems.contains(purchase.getSku())) {
                        onSuccessfulPurchase(purchase.getSku());
                    } else if (subscriptionItems.contains(purchase.getSku())) {
                        onSuccessfulSubscription(purchase);
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    IabLog("Google IAB Async Consuming in Progress.");
                    // Returning here leaves currentPurchaseSku set and nothing granted for this
                    // purchase.
                    return;
                }
                // Skus in none of the three lists are neither granted nor consumed, but still
                // clear the pending sku.
                currentPurchaseSku = null;
            }
        }
    };

    // Consuming a purchase.
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Logs success or failure only; a failed consumption is not retried and nothing is
        // reported to callers.
        public void onConsumeFinished(Purchase purchase, com.android.iab.IabResult result) {
            IabLog("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (iabHelper == null) {
                return;
            }
            if (result.isSuccess()) {
                IabLog("IAB Consumption Success.");
            } else {
                IabLog("IAB Consumption Failure.");
            }
            IabLog("IAB End consumption flow.");
            // Clear the pending sku once its purchase has been consumed.
            if (purchase.getSku().equals(currentPurchaseSku)) {
                currentPurchaseSku = null;
            }
        }
    };

    /**
     * Retry Purchase Callback Listener
     */
    private IabHelper.QueryInventoryFinishedListener mPurchaseRetryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles both the response-7 recovery and retryPurchase; it acts only when
        // currentPurchaseSku is among the owned skus.
        public void onQueryInventoryFinished(com.android.iab.IabResult result, Inventory inventory) {
            IabLog("Purchase Retry Query inventory finished.");
            // Captures and resets the flag before the guards, so an early return cannot leave it
            // set for the next query.
            boolean grantOnConsume = purchaseRetryStatus;
            purchaseRetryStatus = false;
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                IabLog("IAB Failed to query inventory: " + result);
                return;
            }
            // Validate Current Purchase State
            List<String> ownedSku = inventory.getAllOwnedSkus();
            IabLog("Retry Purchase : Owned Sku Size : " + ownedSku.size());
            // Nothing owned means the pending purchase is gone, so both cached fields are cleared.
            if (ownedSku.size() <= 0) {
                currentPurchase = null;
                currentPurchaseSku = null;
            } else if (ownedSku.indexOf(currentPurchaseSku) >= 0) {
                // The owned list may hold other purchases too, so look up the current sku in it.
                Purchase purchase = inventory.getPurchase(currentPurchaseSku);
                // Caches the owned purchase for finishTransaction and reports it to C# as a normal
                // successful purchase with full receipt fields.
                if (valiationType == ValidationType.SDKValidation) {
                    currentPurchase = purchase;
                    currentPurchaseSku = purchase.getSku();
                    if (iabJniCallback != null) {
                        int callbackType = IabCallbackAction.PurchaseFinished.value;
                        int errorCode = IabResult.Success.value;
                        String skuString = purchase.getSku();
                        String base64Public = base64PublicKey;
                        String payload = purchase.getOriginalJson();
                        String signature = purchase.getSignature();
                        String token = purchase.getToken();
                        iabJniCallback.callIabCSharpFunc("" + callbackType + IabJniParamSeparator + errorCode + IabJniParamSeparator + skuString + IabJniParamSeparator + base64Public + IabJniParamSeparator + payload + IabJniParamSeparator + signature + IabJniParamSeparator + token);
                    }
                } else {
                    // Consumables are consumed directly, other items are granted.
                    IabLog("Purchase Retry - Without Server Verification. Consume the Item Directly.");
                    try {
                        // Only consume the consumable products.
                        if (consumableItems.contains(purchase.getSku())) {
                            // Owned consumables are always consumed here, but only granted when
                            // the flag was set by the response-7 path; a plain retryPurchase
                            // consumes without granting.
                            iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            if (grantOnConsume) {
                                onSuccessfulPurchase(purchase.getSku());
                            }
                        } else {
                            // Owned entitlements and subscriptions are granted on every retry, so
                            // calling retryPurchase restores them.
                            onSuccessfulPurchase(purchase.getSku());
                        }
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        IabLog("Google IAB Async Consuming in Progress.");
                    }
                }

            } else {
                // Covers a null pending sku too; cached state is left unchanged.
                IabLog("Current Purchase Sku not in the owned Sku List");
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mInfoSyncListener = new IabHelper.QueryInventoryFinishedListener() {
        // Sync handler for refreshIabInfo; a failed query returns before iabSynced is set, so
        // purchases stay blocked.
        public void onQueryInventoryFinished(com.android.iab.IabResult result, Inventory inventory) {
            IabLog("Query Inventory in IAB Info Sync finished.");
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                IabLog("IAB Failed to query inventory: " + result);
                return;
            }
            // Marks the sync done before file writing, so a write failure does not block
            // purchases.
            iabSynced = true;

            // Fill IAP detail map with the details of all queried items.
            List<String> skuList = inventory.getAllSku();

            // detailMap is static and only added to, so details from earlier syncs persist and are
            // overwritten per sku.
            for (String sku : skuList) {
                detailMap.put(sku, inventory.getSkuDetails(sku));
            }

            // E.g. "<filesDir>/store/productInfo.plist", the writable counterpart of the bundled
            // asset path.
            String filePath = targetActivity.getFilesDir().getAbsolutePath() + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME;

            IabLog("Remote IAB Info file : " + filePath);

            // The boolean result is ignored; a failed write only prints a stack trace.
            printIabInfo(filePath, detailMap);

            // Check Subscription Status
            IabLog("Subscription Item Count : " + subscriptionItems.size());

            // Subscription status is derived only when subscriptions are configured, and only from
            // ownership, not actual renewal dates.
            if (subscriptionItems.size() > 0) {
                List<String> ownedSkus = inventory.getAllOwnedSkus();
                for (String sku : ownedSkus) {
                    if (subscriptionItems.contains(sku)) {
                        IabLog("Valid Subscription Found : " + sku);
                        // Any owned configured subscription grants one week from now; the loop
                        // stops at the first match.
                        long exTime = System.currentTimeMillis() / 1000L + WEEK_SECONDS;
                        if (exTime > subscriptionExpiryTime) {
                            subscriptionExpiryTime = exTime;
                        }
                        break;
                    }
                }
                // Stays zero only when no owned subscription was found now or earlier, and then
                // native code is told "0".
                if (subscriptionExpiryTime <= 0L) {
                    IabLog("No Valid Subscription Found. Purchase List Size : " + ownedSkus.size());
                    WJUtils.call_cpp_back(0, "0", 127);
                }
            }

            if (valiationType == ValidationType.SDKValidation) {
                // The no-argument Handler uses the looper of the thread running this listener, so
                // the delayed callback runs on that thread.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (iabJniCallback != null) {
                            int callbackType = IabCallbackAction.SyncFinished.value;
                            iabJniCallback.callIabCSharpFunc("" + callbackType);
                        }
                    }
                };
                // The SyncFinished message is just "12100", sent 5000 ms after the sync.
                handler.postDelayed(runnable, 5000);                 // Notify the sync result after 5 seconds.
            }
        }
    };

    /**
     * Dump/Print IAB information into a plist file.
     *
     * @param folderPath absolute folder path, the last field in the path will be the filename.
     * @param detailMap  Map of iabID id and skudetails, obtained from queryInventory.
     * @return true if the file was written.
     */
    private boolean printIabInfo(String folderPath, Map<String, SkuDetails> detailMap) {
        // Writes the details as a plist array of dicts with name, id, description, numeric price,
        // formatted price and currency code, replacing any existing file.
        try {
            // Takes the parent directory from the last '/', e.g. "<filesDir>/store".
            File folder = new File(folderPath.substring(0, folderPath.lastIndexOf('/')));
            if (!folder.exists()) {
                // mkdir creates only the last level, which is enough because the files dir already
                // exists; its return value is ignored.
                folder.mkdir();                                 // if target folder does not exist, we should create the folder first.
            }
            // Init FileWriter and BufferedWriter
            FileWriter fileWriter = new FileWriter(folderPath, false);
            // The FileWriter was opened with append false, so each sync fully replaces the
            // previous file.
            BufferedWriter writer = new BufferedWriter(fileWriter);
            // Write the header for plist format.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // Standard plist doctype line so the output matches the format readLocalIabInfo
            // parses.
            writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
            writer.write("<plist version=\"1.0\">\n");
            writer.write("<array>\n");
            // Write List into plist file.
            for (String iabId : detailMap.keySet()) {
                // Entry order follows HashMap iteration, not purchase or query order.
                IabLog("Print IAP Detail for Key : " + iabId);

                SkuDetails details = detailMap.get(iabId);
                StringBuilder sb = new StringBuilder();
                sb.append("\t<dict>\n");
                sb.append("\t\t<key>productName</key>\n");
                sb.append("\t\t<string>").append(details.getTitle()).append("</string>\n");
                sb.append("\t\t<key>productID</key>\n");
                sb.append("\t\t<string>").append(iabId).append("</string>\n");
                sb.append("\t\t<key>productDescription</key>\n");
                sb.append("\t\t<string>").append(details.getDescription()).append("</string>\n");
                sb.append("\t\t<key>productPriceNumber</key>\n");
                // Converts micros to currency units as a float, e.g. 990000 becomes 0.99.
                sb.append("\t\t<string>").append(details.getPriceAmountMicros() / 1000000.0f).append("</string>\n");
                sb.append("\t\t<key>productPrice</key>\n");
                sb.append("\t\t<string>").append(details.getPrice()).append("</string>\n");
                sb.append("\t\t<key>productCurrencyCode</key>\n");
                sb.append("\t\t<string>").append(details.getPriceCurrencyCode()).append("</string>\n");
                sb.append("\t</dict>\n");
                IabLog(sb.toString());
                writer.write(sb.toString());
            }
            writer.write("</array>\n");
            writer.write("</plist>");
            // Closing flushes the buffered entries; before this the file may be incomplete.
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException; the file may be left partially written.
        return false;
    }

    /**
     * Retry Previous Purchase Process.
     */
    public void retryPurchase() {
        // Does nothing before setup completes or after disposal.
        if (iabHelper == null) {
            return;
        }

        try {
            // Does not set purchaseRetryStatus, so owned consumables found by this query are
            // consumed but not granted in non-SDK mode.
            iabHelper.queryInventoryAsync(mPurchaseRetryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            IabLog("Iab Query Inventory in Progress.");
        }
    }

    /**
     * Iab Purchase Method.
     *
     * @param iapId in-app product id, which should be consistent with the iap id uploaded on GooglePlay server.
     */
    public void purchaseItem(String iapId) {
        if (iabHelper == null) {
            return;
        }

        // Purchases are refused silently until the first successful inventory sync.
        if (!iabSynced) {
            return;
        }

        if (valiationType == ValidationType.SDKValidation) {
            // Recorded before the empty-id check and launch, so failure callbacks can name and
            // classify the requested sku.
            currentPurchaseSku = iapId;
        } else {
            currentPurchaseSku = iapId;
        }

        if (iapId == null || iapId.length() == 0) {
            return;
        }

        try {
            IabLog("Purchase Request Parameter - SKU : " + iapId);

            // Subscriptions use the subscription flow; everything else uses the in-app flow, both
            // with an empty developer payload and results going to mPurchaseFinishedListener.
            if (subscriptionItems.contains(iapId)) {
                iabHelper.launchSubscriptionPurchaseFlow(targetActivity, iapId, RC_REQUEST, mPurchaseFinishedListener, "");
            } else {
                iabHelper.launchPurchaseFlow(targetActivity, iapId, RC_REQUEST, mPurchaseFinishedListener, "");
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Only one async helper operation may run at a time; this request is dropped without
            // notifying callers.
            IabLog("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Finishes the cached IAB transaction and consumes the item, called after server side verification.
     *
     * @param sku in-app product id(iapID)
     */
    public void finishTransaction(String sku) {
        // Proceeds for consumables, or for entitlements when the testing flag is on; e.g. an
        // entitlement with the flag off returns here.
        if (!consumableItems.contains(sku) && (!consumeEntitlementInTesting || !entitlementItems.contains(sku))) {
            IabLog("Only Consumable IAB Items will be consumed.");
            return;
        }

        // Needs a purchase cached earlier by the SDKValidation success or retry paths.
        if (currentPurchase == null) {
            IabLog("Empty Cached Purchase when try to consume current purchase.");
        } else if (!sku.equals(currentPurchase.getSku())) {
            IabLog("Sku Mismatch in Purchase Consumption. Unity ID : " + sku + ", Java ID : " + currentPurchase.getSku());
        } else {
            try {
                IabLog("Finish Transaction for SKU : " + currentPurchase.getSku());

                // Completion goes to mConsumeFinishedListener, which clears currentPurchaseSku if
                // it matches.
                iabHelper.consumeAsync(currentPurchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                IabLog("Google IaB Async Consuming in Progress");
            }
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        // Reads and logs the payload; the result depends only on the return statement below.
        String payload = p.getDeveloperPayload();
        IabLog("User Payload : " + payload);
        return true;
    }


    /**
     * Purchase-update broadcasts only produce a log line; no inventory refresh follows.
     */
    @Override
    public void receivedBroadcast() {
        // Received an IAB update.
        IabLog("Received broadcast notification.");
    }

    /**
     * Returns true if Google Play services is available on this
     * device.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        // Any status other than SUCCESS (for example missing or outdated Play services) returns
        // false, and registerIab then stops.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }
}
