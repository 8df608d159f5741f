package com.fenvabex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenvabex.googlemax.LBMaxAdsId;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wj.utils.WJUtils;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener, SkuDetailsResponseListener {
    // placeholder public key, replaced with the configured key in the constructor.
    private static String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    private static final String LOG_TAG = "FENVABEX_GP_IAB";

    // The Activity parent owns the instance
    private Activity mActivity;

    public enum ValidationType {
        None,
        SDKValidation
    }
    private ValidationType validationType = ValidationType.SDKValidation;

    public enum IabCallbackAction
    {
        SyncFinished(0x2f44),
        PurchaseFinished(0x2f4e),
        SubscriptionStatusChecked(0x2fa8);

        private int value;

        IabCallbackAction(int value)
        {
            this.value = value;
        }
    }

    public enum IabResult
    {
        Success(0),
        RepeatedPurchase(1),
        UserCancelled(100),
        InvalidReceipt(200),
        InvalidSku(300),
        Other(400);

        private int value;

        IabResult(int value)
        {
            this.value = value;
        }
    }

    //Billing client
    private BillingClient mBillingClient;

    private static final String IabJniParamSeparator = "##@##";

    public interface IabJniCallbackInterface{
        void callIabCSharpFunc(String message);
    };

    private int mBillingClientResponseCode = -1;

    private static IabJniCallbackInterface mIabJniCallback = null;

    private int mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED;
    private static final String IAP_FOLDER_PATH = "store";
    private static final String IAP_FILE_NAME = "productInfo.plist";

    // sku list
    private ArrayList<String> mOriginalConsumableSkuList = new ArrayList<>();
    private ArrayList<String> mOriginalEntitlementSkuList = new ArrayList<>();
    private ArrayList<String> mOriginalSubsSkuList = new ArrayList<>();

    private HashMap<String, SkuDetails> mInAppSkuDetailsMap = new HashMap<>();
    private HashMap<String, SkuDetails> mSubsSkuDetailsMap = new HashMap<>();

    private static final int SKU_SYNC_NOT_STARTED           = 0;
    private static final int SKU_SYNC_INAPP_FINISHED        = 1;
    private static final int SKU_SYNC_SUBS_FINISHED         = 2;

    private static final String OWNED_ENTITILEMENT_KEY      = "OwnedEntitlement";
    private static final String SUBS_PURCHASE_TIME_KEY      = "SubscriptionPurchaseTime";
    private static final String SUBS_EXPIRY_TIME_KEY        = "SubscriptionExpiryTime";

    // query inventory status
    private boolean mIsServiceConnected;
    private boolean mQueryOnStartUpFinished = false;

    // Owned Entitlements cache
    private HashSet<String> mOwnedEntitlements = new HashSet<>();

    // SKU of the purchase in progress
    private String mCurrentPurchaseSkuId = null;


    /**
     * Indicate the action of QueryPurchase call.
     * true - consumes the purchased consumable Item and invoke Sync Callback
     * false - only invoke Sync Callback.
     */
    private boolean mConsumeWhenQueryFinished = false;

    /** Tokens to be consumed, used internally only */
    private Set<String> mTokensToBeConsumed;

    //used for make consumable entitlement in testing phase. Default Value is Disable ( False )
    private boolean mConsumeEntitlementInTesting = false;


    /**
     * Consumption Response Listener after call consumeAsync()
     * @see ConsumeResponseListener
     */
    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            // Handle the success of the consume operation.
            Log.i(LOG_TAG, "Purchase Successfully Consumed : " + purchaseToken);
            // The token is removed whatever the result code, so a failed consume can be tried
            // again later.
            mTokensToBeConsumed.remove(purchaseToken);
        }
    };

    /**
     * Acknowledge Purchase Response Listener after Subscription or Entitlement Purchase
     * @see AcknowledgePurchaseResponseListener
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(LOG_TAG, "Acknowledge Purchase Result : " + billingResult.getResponseCode());
        }
    };


    public BillingManager(Activity activity) {

        Log.d(LOG_TAG, "Creating Billing client.");
        mActivity = activity;
        // The client is built on the application context. Only launchBillingFlow needs the
        // activity.
        mBillingClient = BillingClient.newBuilder(activity.getApplication()).enablePendingPurchases().setListener(this).build();

        // The static key is shared by all instances, so the last constructed manager sets it.
        BASE_64_ENCODED_PUBLIC_KEY = LBMaxAdsId.GOOGLE_IAB_SIGNATURE_BASE64;
        Log.d(LOG_TAG, "Starting setup.");

        if(!mBillingClient.isReady())
        {
            Log.d(LOG_TAG, "BillingService Start Connection on Start Up");
            startServiceConnection(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "BillingService Setup successful. ");
                            // This runs only for the connection made at construction. Once the SKU
                            // sync has started, only the owned purchases are queried again.
                            if(mSkuDetailsSyncStatus == SKU_SYNC_NOT_STARTED)
                                querySkuDetailsOnStart();
                            else
                                queryPurchases(false);
                        }
            });
        }
    }


    /**
     * Pop Alert Dialog for displaying message.
     * @param activity Dialog's activity
     * @param title Alert Title
     * @param msg Alert Message
     */
    public static void alert(Activity activity, final String title, final String msg)
    {
        // Dialogs must be built and shown on the UI thread, and billing callbacks may arrive on
        // other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String textOK = activity.getApplicationContext().getString(com.fenvabex.utils.max.R.string.ok_button_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setNeutralButton(textOK, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                wrapperDialog(alertDialog);
            }
        });
    }

    /**
     * Build a plist format iab info string.
     * @param skuDetail Input SKU Datails Object
     * @return a string contains Sku Detail with given plist format
     *              <dict>
     *                              <key>productName</key>
     *                              <string>Gas</string>
     *                              <key>productID</key>
     *                              <string>com.example.test.gas</string>
     *                              <key>productDescription</key>
     *                              <string>Gas</string>
     *                              <key>productPriceNumber</key>
     *                              <string>0.99</string>
     *                              <key>productPrice</key>
     *                              <string>US$0.99</string>
     *                              <key>productCurrencyCode</key>
     *                              <string>USD</string>
     *              </dict>
     */
    private String buildSkuInfoString(SkuDetails skuDetail)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\t<dict>\n");

        stringBuilder.append("\t\t<key>productName</key>\n");
        // Name, ID and description all hold the SKU, since only it is used here.
        stringBuilder.append("\t\t<string>").append(skuDetail.getSku()).append("</string>\n");

        stringBuilder.append("\t\t<key>productID</key>\n");
        stringBuilder.append("\t\t<string>").append(skuDetail.getSku()).append("</string>\n");

        stringBuilder.append("\t\t<key>productDescription</key>\n");
        stringBuilder.append("\t\t<string>").append(skuDetail.getSku()).append("</string>\n");

        stringBuilder.append("\t\t<key>productPriceNumber</key>\n");
        // Price is in micros and divided as a float, e.g. 990000 gives 0.99.
        stringBuilder.append("\t\t<string>").append(skuDetail.getPriceAmountMicros()/(1000 * 1000f)).append("</string>\n");

        stringBuilder.append("\t\t<key>productPrice</key>\n");
        stringBuilder.append("\t\t<string>").append(skuDetail.getPrice()).append("</string>\n");

        stringBuilder.append("\t\t<key>productCurrencyCode</key>\n");
        stringBuilder.append("\t\t<string>").append(skuDetail.getPriceCurrencyCode()).append("</string>\n");

        stringBuilder.append("\t</dict>\n");

        return stringBuilder.toString();
    }

    /**
     * If Billing Client is Ready, it'll run the request, otherwise it'll start Connection then run the request.
     * @param request
     */
    private void executeServiceRequest(Runnable request) {
        // The flag is set by the connection listener and cleared when the service disconnects.
        // When it is false the request waits for a new connection and runs only if that setup
        // returns OK.
        if (mIsServiceConnected) {
            request.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(request);
        }
    }

    /**
     * Load plist format iab info file from local storage.
     */
    public void readLocalIabInfo(){
        InputStream plistInputStream = null;
        try
        {
            String filepath = IAP_FOLDER_PATH +"/" + IAP_FILE_NAME;
            plistInputStream = mActivity.getAssets().open(filepath);
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(new PListXMLHandler());

            parser.parse(plistInputStream);
            PListXMLHandler plistHandler = (PListXMLHandler)parser.getHandler();

            Array rootObject = (Array)plistHandler.getPlist().getRootElement();

            com.longevitysoft.android.xml.plist.domain.String defaultProductType = new com.longevitysoft.android.xml.plist.domain.String();
            defaultProductType.setValue("2");

            // Only IOException and IllegalStateException are caught. A failed cast or number parse
            // in an entry is thrown out of this method.
            for (PListObject pObj : rootObject) {
                Dict dataDic = (Dict)pObj;
                String skuId         = dataDic.getConfiguration("productID").getValue();
                // A missing productType defaults to "2", an entitlement. Any value other than 1 or
                // 2 is treated as a subscription.
                int    productType   = Integer.parseInt(dataDic.getConfigurationWithDefault("productType", defaultProductType).getValue());

                //Consumable
                if(productType == 1)
                    {mOriginalConsumableSkuList.add(skuId);}
                    //Entitlement
                else if(productType == 2)
                    {mOriginalEntitlementSkuList.add(skuId);}
                    //Subscription
                else
                    {mOriginalSubsSkuList.add(skuId);}
                Log.d(LOG_TAG, "Read Local Iab Info - Iab ID : " + skuId + ", Iab Type - " + productType);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.");
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.");
        }
    }

    /**
     * Query SKU Details List from play server, as soon Billing Client Ready, invoke the function.
     */
    public void querySkuDetailsOnStart(){
        // The parsed SKUs are appended to the lists, which are never cleared, so every call adds
        // its entries again.
        readLocalIabInfo();
        List<String> skuList = new ArrayList<>();
        skuList.addAll(mOriginalConsumableSkuList);
        skuList.addAll(mOriginalEntitlementSkuList);
        // In-app items are queried first, and the subscription query is chained from the response
        // handler.
        if(skuList.size() > 0)
        {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + skuList.size());
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this);
        }
        else if (mOriginalSubsSkuList.size() > 0)
        {
            // With no in-app items the in-app phase is marked done here, so onSkuDetailsResponse
            // treats the reply as the subscription phase.
            mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED;
            Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsSkuList.size());
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this);
        }
        else
        {
            Log.w(LOG_TAG, "No IAB Item in productInfo.plist. Please Check the File");
            // With nothing to query the sync is marked finished right away, and an empty cache
            // file is still written.
            mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED;
            writeCacheIabFile();
            queryPurchases(false);
        }
    }

    private void handleConsumablePurchase(Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if(validationType == ValidationType.SDKValidation)
                sendPurchaseResultWithSDKValidation(purchase, IabResult.Success);
            else if(validationType == ValidationType.None)
            {
                onSuccessfulPurchaseWithoutValidation(purchase.getSku());
                //Consume in no validation phase
                consumeAsync(purchase);
            }
        }
    }

    private void handleEntitlementPurchase(Purchase purchase)
    {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if(validationType == ValidationType.SDKValidation)
                sendPurchaseResultWithSDKValidation(purchase, IabResult.Success);

            else if(validationType == ValidationType.None)
            {
                onSuccessfulPurchaseWithoutValidation(purchase.getSku());
                // Entitlements are acknowledged here only without validation. With SDK validation
                // the acknowledgement happens in onQueryPurchasesFinished.
                if(!purchase.isAcknowledged())
                    acknowledgeAsync(purchase);
            }
        }
    }

    private void handleSubscriptionPurchase(Purchase purchase){
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // The expiry is worked out before the result is reported, so checkSubscriptionStatus
            // sees the new value.
            calcSubscriptionExpiryTime(purchase);
            if(validationType == ValidationType.SDKValidation)
                sendPurchaseResultWithSDKValidation(purchase, IabResult.RepeatedPurchase);
            else if(validationType == ValidationType.None)
                onSuccessfulPurchaseWithoutValidation(purchase.getSku());

            // Subscriptions are acknowledged whatever the validation type.
            if(!purchase.isAcknowledged())
            acknowledgeAsync(purchase);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // The signature is checked before anything else. A purchase that fails the check is
        // neither reported nor consumed or acknowledged.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(LOG_TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(LOG_TAG, "Got a verified purchase: " + purchase);

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The kind of purchase is found from the lists read from productInfo.plist. A SKU in
            // neither of the first two lists is handled as a subscription.
            if(mOriginalConsumableSkuList.contains(purchase.getSku()))
                handleConsumablePurchase(purchase);
            else if(mOriginalEntitlementSkuList.contains(purchase.getSku()))
                handleEntitlementPurchase(purchase);
            else
                handleSubscriptionPurchase(purchase);
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {

        }
    }



    /**
     * Calculate the subscription expiry time and cache it.
     * @param purchase
     */
    public void calcSubscriptionExpiryTime(Purchase purchase) {
        // Purchase time comes in milliseconds and is kept in seconds to match
        // parseISO8601TimePeriod, e.g. 1600000000123 ms becomes 1600000000 s.
        long purchaseTime = purchase.getPurchaseTime() / 1000;

        // The SKU must already be in mSubsSkuDetailsMap from the start-up sync, because the lookup
        // result is used directly with no null check.
        long timePeriod = parseISO8601TimePeriod(mSubsSkuDetailsMap.get(purchase.getSku()).getSubscriptionPeriod());
        long introductoryTimePeriod = parseISO8601TimePeriod(mSubsSkuDetailsMap.get(purchase.getSku()).getSubscriptionPeriod());
        // The stored first purchase time tells the first subscription purchase apart from
        // renewals. "0" means none is recorded yet.
        long cachedTime = Long.parseLong(readSharedPreferences(SUBS_PURCHASE_TIME_KEY, "0"));
        long expiredTime = 0l;
        // First purchase: the time is recorded, and the introductory period is used when it is
        // positive, otherwise the regular period.
        if(cachedTime == 0)
        {
            //Record the purchase time in first purchase.
            writeSharedPreferences(SUBS_PURCHASE_TIME_KEY,String.valueOf(purchaseTime));

            if(introductoryTimePeriod <= 0)
                expiredTime = purchaseTime + timePeriod;
            else
                expiredTime = purchaseTime + introductoryTimePeriod;
        }
        else
        {
            // A purchase time that differs from the recorded one is a renewal and always gets the
            // regular period. With P1M and a renewal at 1000 s, expiry is 1000 + 2678400 =
            // 2679400.
            if(purchaseTime != cachedTime || introductoryTimePeriod <= 0)
                expiredTime = purchaseTime + timePeriod;
            else
                expiredTime = purchaseTime + introductoryTimePeriod;
        }
        //cache expired time
        writeSharedPreferences(SUBS_EXPIRY_TIME_KEY, String.valueOf(expiredTime));
        Log.d(LOG_TAG, "Set Subscription Expiry Time : " + expiredTime);
    }

    /**
     * If Call SDK Validation, call Unity to return Subscription Status. Otherwise, send the Expired time to the native side directly.
     */
    public void checkSubscriptionStatus(){
        if(validationType == ValidationType.SDKValidation)
        {
            if (mIabJniCallback != null) {
                String expiredtime = readSharedPreferences(SUBS_EXPIRY_TIME_KEY, "0");
                int actionType = IabCallbackAction.SubscriptionStatusChecked.value;
                // Layout: action##@##expiry, where the expiry is "0" if none is stored yet.
                String param = actionType + IabJniParamSeparator + expiredtime;
                mIabJniCallback.callIabCSharpFunc(param);
            }
        }
        else if(validationType == ValidationType.None)
        {
            String expiredtime = readSharedPreferences(SUBS_EXPIRY_TIME_KEY, "0");
            WJUtils.sendMessageToCpp(127, 0, expiredtime);
        }
    }

    public void consumeAsync(Purchase purchase) {
        final String purchaseToken = purchase.getPurchaseToken();

        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(LOG_TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);


            }
        });
    }

    /**
     * Acknowledge a purchased subscription or entitlement item, or a purchased consumable item during validation.
     */
    public void acknowledgeAsync(Purchase purchase)
    {
        final String purchaseToken = purchase.getPurchaseToken();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
            }
        });
    }

    /**
     * Clean up the billing client stuff.
     */
    public void destroy() {
        Log.d(LOG_TAG, "Destroying the manager.");

        // The reference is cleared only when the client was ready. Otherwise it stays and
        // onQueryPurchasesFinished still runs.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Used For Making Entitlement Consumable In Testing Environment. In Final Publishing, it should be disabled.
     */
    public void enableConsumeEntitlementInTesting(){
        mConsumeEntitlementInTesting = true;
    }

    /**
     * invoke the call from CSharp, if the purchase has been successfully finished and valid, callback should be invoked and
     * queryPurchase function will deliver correct consumption information in the PurchasesResult.
     * @param param useless in current solution, for reserving potential requirement.
     */
    public void finishTransaction(String param){
        Log.d(LOG_TAG, "Finish Transaction Call From Unity.");
        // Sets the consume flag, so the query consumes only the consumable that matches
        // mCurrentPurchaseSkuId and skips the start-up sync.
        queryPurchases(true);
    }

    public int getBillingClientResponseCode(){
        return mBillingClientResponseCode;
    }


    public Context getContext(){
        return mActivity;
    }

    /**
     * get the current owned Entitlement Items. Call it as soon as it might changes.
     * @return A string includes all the owned entitlement items, and their IDs are split with delimiter "|||"
     */
    public String getOwnedEntitlements(){
        String ownedEntitlements = readSharedPreferences(OWNED_ENTITILEMENT_KEY, "");
        return ownedEntitlements;
    }

    /**
     * Get SkuDetails with given SkuID and Item Type.
     * @param skuId
     * @param itemType
     * @return return a SkuDetails Object, which contains all IAB Item relative data.
     */
    public SkuDetails getSkuDetails(String skuId, String itemType){
        // Details are handed out only after both phases have finished, even when the in-app phase
        // alone is done.
        if(mSkuDetailsSyncStatus != SKU_SYNC_SUBS_FINISHED){
            return null;
        }
        if (itemType.equals(BillingClient.SkuType.INAPP) && mInAppSkuDetailsMap.containsKey(skuId))
            return mInAppSkuDetailsMap.get(skuId);
        else if (itemType.equals(BillingClient.SkuType.SUBS) && mSubsSkuDetailsMap.containsKey(skuId))
            return mSubsSkuDetailsMap.get(skuId);
        return null;
    }

    /**
     * Invoke the call from IAB CSharp, to initiate a purchase flow.
     * The item type is determined automatically from the subscription list.
     * @param skuId
     */
    public void initiatePurchaseFlow(String skuId) {

        // Anything not in the subscription list is bought as an in-app item.
        String itemType = BillingClient.SkuType.INAPP;
        if(mOriginalSubsSkuList.contains(skuId))
            itemType = BillingClient.SkuType.SUBS;
        initiatePurchaseFlow(skuId, itemType);
    }

    /**
     * Called from CSharp-end.
     * @param skuId
     * @param itemType
     */
    public void initiatePurchaseFlow(String skuId, String itemType)
    {
        initiatePurchaseFlow(skuId, null, itemType);
    }

    /**
     * Launch the purchase flow for the given item.
     * @param skuId the item to purchase.
     * @param oldSkuId an owned item to be replaced; only logged.
     * @param itemType BillingClient.SkuType.SUBS or BillingClient.SkuType.INAPP
     */
    public void initiatePurchaseFlow(final String skuId, final String oldSkuId,
                                     final String itemType) {
        SkuDetails skuDetails = getSkuDetails(skuId, itemType);
        if (skuDetails == null) {
            Log.e(LOG_TAG, "Unknown SKU " + skuId + " For Purchase.");
            return;
        }
        // Recorded before the flow starts, because ITEM_ALREADY_OWNED and error results carry no
        // purchase to name the item.
        mCurrentPurchaseSkuId = skuId;

        final SkuDetails skuDetailsObject = skuDetails;
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // oldSkuId only changes this log line. The flow parameters never include it.
                Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkuId != null));
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsObject).build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Handle the result of a purchase flow and report it to the CSharp or native side.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(LOG_TAG, "Purchase Result - Code : " + billingResult.getResponseCode() + ", Message : " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //only alert this message when user purchase a item already own and not consumable

            if(!mOriginalConsumableSkuList.contains(mCurrentPurchaseSkuId))
            {
                String title = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_success_title);
                String msg   =mActivity.getString(com.fenvabex.utils.max.R.string.purchase_owned_msg);
                alert(mActivity, title, msg);
                if(validationType == ValidationType.SDKValidation)
                    sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase);
                else if(validationType == ValidationType.None)
                    onSuccessfulPurchaseWithoutValidation(mCurrentPurchaseSkuId);
            }
            else
                queryPurchases(true);
        } else {
            String title = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_fail_title);
            String msg   = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_fail_msg);
            alert(mActivity, title, msg);

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                if(validationType == ValidationType.SDKValidation)
                    sendPurchaseResultWithSDKValidation(null, IabResult.UserCancelled);
                else if(validationType == ValidationType.None)
                    WJUtils.sendMessageToCpp(129, 0, "1");
            }
            else
            {
                if(validationType == ValidationType.SDKValidation)
                    sendPurchaseResultWithSDKValidation(null, IabResult.Other);
                else if(validationType == ValidationType.None)
                    WJUtils.sendMessageToCpp(129, 0, "2");
            }
            // Handle any other error codes.
        }
    }

    /**
     * Query Sku Inventory Asynchronously, Listener will handle the inventory data return.
     * @param itemType ITEM_TYPE_INAPP or ITEM_TYPE_SUBSCRIPTION
     * @param skuList A list of query sku item
     * @param listener Query results listener
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Handle the SKU Query Detail Response. Cache the details, then query the subscription details
     * or write the cache file and query purchases. On failure the cached details are cleared.
     * @param billingResult Response code of Sku Query
     * @param skuDetailsList A List of SkuDetail with detail Information
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The sync status tells which query this reply belongs to. The in-app query is always
            // sent before the subscription query, and never both at once.
            if(mSkuDetailsSyncStatus == SKU_SYNC_NOT_STARTED) //inapp skudetails return
            {
                for(SkuDetails details : skuDetailsList)
                {
                    Log.d(LOG_TAG, "InApp Sku Detail : " + details);
                    mInAppSkuDetailsMap.put(details.getSku(), details);
                }
                // Subscription details are asked for only after the in-app details arrive, so the
                // two replies can't overlap.
                if(mOriginalSubsSkuList.size() > 0)
                {
                    mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED;
                    querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this);
                }
                else
                {
                    mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED;
                    writeCacheIabFile();
                    queryPurchases(false);
                }
            }
            else if(mSkuDetailsSyncStatus == SKU_SYNC_INAPP_FINISHED)
            {
                for(SkuDetails details : skuDetailsList)
                {
                    Log.d(LOG_TAG, "Subscription Sku Detail : " + details);
                    mSubsSkuDetailsMap.put(details.getSku(), details);
                }
                mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED;
                writeCacheIabFile();
                queryPurchases(false);
            }
        }
        else
        {
            Log.d(LOG_TAG, "QUERY SKU Detail Failed. Status Code : " + billingResult.getResponseCode() + ". Message : " + billingResult.getDebugMessage() + ". Phase : " + mSkuDetailsSyncStatus);
            mInAppSkuDetailsMap.clear();
            mSubsSkuDetailsMap.clear();
            // On any failure both maps are emptied and the status goes back to the start.
            // getSkuDetails then returns null, so no purchase can start until a new sync succeeds.
            mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED;
        }
    }

    // Report a successful purchase to the native side
    public void onSuccessfulPurchaseWithoutValidation(String skuId)
    {
        WJUtils.sendMessageToCpp(11, skuId);
    }

    public void purchaseItem(String skuId) {
        initiatePurchaseFlow(skuId);
    }

    /**
     * Query the owned in-app purchases and, if supported, subscriptions.
     * @param consumePurchase if need to consume the current purchased consumable item
     *                        true => consume the current purchased consumable item.
     *                        false => handle owned items and sync on start up.
     */
    public void queryPurchases(boolean consumePurchase) {
        // The flag is a single field, so a second call made before an earlier query finishes
        // changes how that earlier result is handled.
        mConsumeWhenQueryFinished = consumePurchase;
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // queryPurchases reads the Play Store cache and returns at once, and the timing
                // log shows how long the call took.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(LOG_TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscription purchases are merged into the in-app list, so the single
                        // result passed on holds both types. The merge is skipped if either list
                        // is null.
                        if(purchasesResult.getPurchasesList() != null && subscriptionResult.getPurchasesList() != null)
                            purchasesResult.getPurchasesList()
                                .addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Log.e(LOG_TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(LOG_TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }

                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Handle the owned purchases: consume, acknowledge, record entitlements and subscription expiry time.
     * @param receiptsResult
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult receiptsResult) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || receiptsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + receiptsResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");

        // Check for items we own.
        boolean bGetSubscription = false;
        if(receiptsResult.getPurchasesList() != null)
        {
            for(Purchase purchase : receiptsResult.getPurchasesList())
            {
                // Pending and other non-purchased states are skipped and never acknowledged or
                // consumed here.
                if( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.getPurchaseState());
                    continue;
                }
                if(mOriginalConsumableSkuList.contains(purchase.getSku()) && mConsumeWhenQueryFinished)
                {
                    // Only the consumable being bought is consumed. Other owned consumables stay
                    // owned until their own purchase flow finishes.
                    if(mCurrentPurchaseSkuId != null && mCurrentPurchaseSkuId.equals(purchase.getSku()))
                        consumeAsync(purchase);
                }
                else if(mOriginalEntitlementSkuList.contains(purchase.getSku()))
                {
                    //Entitlement CONSUMABLE Logic Branch Here. Better disable in Release Version
                    if(mConsumeEntitlementInTesting)
                        consumeAsync(purchase);
                    else
                    {
                        if(!purchase.isAcknowledged())
                            acknowledgeAsync(purchase);

                        // The set only grows. An entitlement seen once stays in it for the life of
                        // this instance.
                        mOwnedEntitlements.add(purchase.getSku());
                    }
                }
                else if(mOriginalSubsSkuList.contains(purchase.getSku()))
                {
                    if(!purchase.isAcknowledged())
                        acknowledgeAsync(purchase);
                    calcSubscriptionExpiryTime(purchase);
                    bGetSubscription = true;
                }
            }
        }
        // With no owned subscription in the result, the purchase time goes back to "0", so the
        // next purchase counts as a first purchase, and the expiry becomes "-1".
        if(!bGetSubscription)
        {
            writeSharedPreferences(SUBS_PURCHASE_TIME_KEY,"0");
            writeSharedPreferences(SUBS_EXPIRY_TIME_KEY, "-1");
        }

        // if it is purchase callback, don't go a sync and its callback.
        if(!mConsumeWhenQueryFinished && !mQueryOnStartUpFinished)
        {
            mQueryOnStartUpFinished = true;
            syncIabInfo();
        }
    }

    /**
     * Send the purchase result to the CSharp end for validation.
     * @param purchase the purchase to validate, may be null if the result is not a success.
     * @param iabResult the result of the purchase
     */
    public void sendPurchaseResultWithSDKValidation(Purchase purchase, IabResult iabResult)
    {
        // A success needs the purchase for its receipt fields, so a success without one is dropped
        // and not reported.
        if(iabResult == IabResult.Success && purchase == null)
        {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null");
            return;
        }
        if (mIabJniCallback != null) {
            String param = "";
            if (iabResult == IabResult.Success)
            {
                int actionType = IabCallbackAction.PurchaseFinished.value;
                int resultCode = IabResult.Success.value;
                // Message layout: action##@##result##@##sku##@##public key##@##original
                // JSON##@##signature##@##token. The receiving side splits on the separator in this
                // order.
                param = actionType + IabJniParamSeparator +
                        resultCode + IabJniParamSeparator +
                        purchase.getSku() + IabJniParamSeparator +
                        BASE_64_ENCODED_PUBLIC_KEY + IabJniParamSeparator +         //RSA
                        purchase.getOriginalJson() + IabJniParamSeparator +         //receipt
                        purchase.getSignature() + IabJniParamSeparator +            //signature
                        purchase.getPurchaseToken();
            }
            else
            {
                int actionType = IabCallbackAction.PurchaseFinished.value;
                int resultCode = iabResult.value;
                // Non-success layout: action##@##result##@##sku, with the SKU taken from the
                // current purchase, which may be null.
                param = actionType + IabJniParamSeparator + resultCode + IabJniParamSeparator + mCurrentPurchaseSkuId;
            }
            mIabJniCallback.callIabCSharpFunc(param);
        }
        else
        {
            Log.w(LOG_TAG, "Unity Callback is not set.");
        }
    }

    /**
     * Send Callback to CSharp with Item Type for Query Sync Action.
     * Sync Call Back Sends Owned Entitlement Information in this solution.
     */
    public void syncIabInfo(){
        // A sync before the start-up query has finished would report an empty entitlement set, so
        // it is ignored.
        if(!mQueryOnStartUpFinished)
            return;
        String ownedEntitlementStr = "NoEntitlement";
        if(mOwnedEntitlements.size() > 0)
        {
            StringBuffer buffer = new StringBuffer();
            Iterator<String> iterator = mOwnedEntitlements.iterator();
            while(iterator.hasNext())
            {
                buffer.append(iterator.next()).append("|||");
            }
            // The last "|||" is cut off, e.g. {"a", "b"} gives "a|||b". HashSet iteration order is
            // not fixed.
            ownedEntitlementStr = buffer.substring(0, buffer.length() - 3);
            //cache owned Entitlement
            writeSharedPreferences(OWNED_ENTITILEMENT_KEY, ownedEntitlementStr);
        }

        if (mIabJniCallback != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(IabCallbackAction.SyncFinished.value);
            sb.append(IabJniParamSeparator).append(ownedEntitlementStr);
            mIabJniCallback.callIabCSharpFunc(sb.toString());
            Log.d(LOG_TAG, "Owned Entitlements : " + sb.toString());
        }
    }

    public boolean areSubscriptionsSupported()
    {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Set the callback used to send results to the CSharp end.
     */
    public void setIabJniCallback(IabJniCallbackInterface callbackInterface){
        mIabJniCallback = callbackInterface;
    }

    public void setValidationType(ValidationType validationType)
    {
        this.validationType = validationType;
    }

    //Verify the signature of the purchase data with the public key
    private boolean verifyValidSignature(String base64Str, String signature) {
        // Fails if the public key was never configured
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, base64Str, signature);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * FOR interpret different Iso Time Period format
     * @param period ISO 8601 duration string
     * @return 0 if unknown Char, Otherwise return the number of seconds of time period
     */
    private long parseISO8601TimePeriod(String period){
        // Only these fixed periods are known, and months and years are rounded up: P1M = 31 days =
        // 2678400 s, P1Y = 366 days = 31622400 s. Any other period gives 0.
        if (period.equalsIgnoreCase("P3D"))
            return 3 * 24 * 60 * 60;
        else if(period.equalsIgnoreCase("P7D") || period.equalsIgnoreCase("P1W"))
            return 7 * 24 * 60 * 60;
        else if(period.equalsIgnoreCase("P1M"))
            return 31 * 24 * 60 * 60;
        else if(period.equalsIgnoreCase("P3M"))
            return 92 * 24 * 60 * 60;
        else if(period.equalsIgnoreCase("P6M"))
            return 183 * 24 * 60 * 60;
        else if(period.equalsIgnoreCase("P1Y"))
            return 366 * 24 * 60 * 60;
        else
        {
            Log.w(LOG_TAG, "The Time Period " + period + " Is Not In the Known List.");
            // A result of 0 leaves the expiry equal to the purchase time.
            return 0;
        }
    }

    /**
     * Return value of Key in Shared Preferences
     * @param key
     * @param defaultValue
     * @return the stored value, or defaultValue
     */
    private String readSharedPreferences(String key, String defaultValue){
        // The preferences file name must match the one in writeSharedPreferences.
        SharedPreferences settings = mActivity.getSharedPreferences("userdatas",
                Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    /**
     * Billing client connects to Play Store and runs executeOnSuccess once the setup succeeded.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // On a failed setup the request passed in is dropped and not retried.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // The code is recorded after the request runs, and for failed setups as well.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Write SKU Detailed Information to Cache in PList Format File for the use in next startup.
     */
    public boolean writeCacheIabFile()
    {
        String cacheFilePath = mActivity.getExternalFilesDir(null) + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME;
        Log.d(LOG_TAG, "Write IAB Cache File to " + cacheFilePath);
        try {
            String parentPath = cacheFilePath.substring(0, cacheFilePath.lastIndexOf('/'));
            File path  = new File(parentPath);
            if(!path.exists()) {
                path.mkdirs();
            }
            // Each write replaces the whole file with the maps' current contents.
            FileWriter fileWriter = new FileWriter(cacheFilePath, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bufferedWriter.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
            bufferedWriter.write("<plist version=\"1.0\">\n");
            bufferedWriter.write("<array>\n");

            // In-app entries are written before subscription entries, each group in HashMap order.
            for(String key : mInAppSkuDetailsMap.keySet())
            {
                bufferedWriter.write(buildSkuInfoString(mInAppSkuDetailsMap.get(key)));
            }
            for(String key : mSubsSkuDetailsMap.keySet())
            {
                bufferedWriter.write(buildSkuInfoString(mSubsSkuDetailsMap.get(key)));
            }
            bufferedWriter.write("</array>\n");
            bufferedWriter.write("</plist>");

            bufferedWriter.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Write Data to the given key in Shared Preference.
     * @param key
     * @param data
     */
    private void writeSharedPreferences(String key, String data){
        SharedPreferences settings = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);

        // apply() writes in the background, and later reads in this process already see the value.
        editor.apply();
    }

    private static void wrapperDialog(Dialog dialog){
        try{
            // getWindow() may return null. The resulting exception is caught below and only
            // logged.
            View decorView = dialog.getWindow().getDecorView();
            // These immersive flags exist from API 19. Older versions keep the default window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }catch (Exception e){
            LogUtils.D("dialog window full failed.");
        }
    }
}
