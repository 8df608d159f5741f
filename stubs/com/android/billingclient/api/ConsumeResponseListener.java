package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's consume listener (not rebuilt).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
