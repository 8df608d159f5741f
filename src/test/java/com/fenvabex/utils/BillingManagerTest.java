/*
 * Tests BillingManager in a Unity game. Results reach the IAP manager as
 * __IAP_MANAGER__.Iap_Native_Callback strings with ##@##-separated fields, captured in
 * UnityPlayer.sent. Purchases start with message 11 and a product id. Billing responses are
 * injected by calling onPurchasesUpdated on the helper from GoogleMaxModule, then idling so the
 * posted callbacks run.
 */
package com.fenvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenvabex.GameTest;
import com.fenvabex.example.UnityGameActivity;
import com.fenvabex.googlemax.GoogleMaxModule;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class BillingManagerTest extends GameTest {
    private static final String IAP = "__IAP_MANAGER__.Iap_Native_Callback(";

    private static String lastIapCallback() {
        // Returns the newest Unity message; each test reads it right after the step it checks.
        return UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
    }

    @Test
    public void aPurchaseEndsUnpaidWithTheFailureAlertAndResult() {
        startGame(UnityGameActivity.class);
        // Start already reports 12100 with NoEntitlement.
        assertTrue(UnityPlayer.sent.contains(IAP + "12100##@##NoEntitlement)"));

        send(11, "com.fenvabex.game.coins");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Purchase failed", shadowOf(alert).getTitle().toString());
        // The failed purchase reports 12110 with 100 and the product id after the failure alert.
        assertEquals(IAP + "12110##@##100##@##com.fenvabex.game.coins)", lastIapCallback());
    }

    @Test
    public void theIabListSortsConsumablesEntitlementsAndSubscriptions() {
        startGame(UnityGameActivity.class);
        BillingManager billing = GoogleMaxModule.getIabHelper();
        // The monthly VIP id is known only under the subscription type.
        assertNotNull(billing.getSkuDetails("com.fenvabex.game.vip.monthly", BillingClient.SkuType.SUBS));
        assertNull(billing.getSkuDetails("com.fenvabex.game.vip.monthly", BillingClient.SkuType.INAPP));

        // An owned entitlement is reported as a repeated purchase; an owned consumable is not.
        BillingResult owned = new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "");
        send(11, "com.fenvabex.game.noads");
        billing.onPurchasesUpdated(owned, null);
        idle();
        // ITEM_ALREADY_OWNED for noads yields 12110 with 1.
        assertEquals(IAP + "12110##@##1##@##com.fenvabex.game.noads)", lastIapCallback());
        send(11, "com.fenvabex.game.coins");
        int sent = UnityPlayer.sent.size();
        billing.onPurchasesUpdated(owned, null);
        idle();
        // The same response for coins sends nothing more.
        assertEquals(sent, UnityPlayer.sent.size());
    }

    @Test
    public void withoutAConfiguredKeyNoPurchaseIsAccepted() throws Exception {
        startGame(UnityGameActivity.class);
        int sent = UnityPlayer.sent.size();
        // A purchased-state JSON plus a signature string; with no key configured, nothing reaches
        // Unity.
        Purchase purchase = new Purchase("{\"productId\":\"com.fenvabex.game.coins\",\"purchaseToken\":\"t1\","
                + "\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "c2lnbmF0dXJl");
        GoogleMaxModule.getIabHelper().onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        idle();
        assertEquals(sent, UnityPlayer.sent.size());
    }

    @Test
    public void subscriptionStatusGoesToTheIapManagerOrWith127() {
        startGame(UnityGameActivity.class);
        send(128, "");
        // 128 answers through the IAP manager with 12200 and -1.
        assertEquals(IAP + "12200##@##-1)", lastIapCallback());

        // With validation set to None, the status goes out as the general callback 127 instead.
        GoogleMaxModule.getIabHelper().setValidationType(BillingManager.ValidationType.None);
        send(128, "");
        assertEquals("__WJUTILS__.Native_Callback(127|0|-1)", lastIapCallback());
    }
}
