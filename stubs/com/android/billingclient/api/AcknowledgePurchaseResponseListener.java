package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's acknowledge listener (not rebuilt).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
