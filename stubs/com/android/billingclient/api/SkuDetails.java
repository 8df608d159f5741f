package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's product details (not rebuilt): every product the store is
 * asked about has the test price US$0.99; a subscription runs for a month (P1M).
 */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "US$0.99";
    }

    public long getPriceAmountMicros() {
        return 990000;
    }

    public String getPriceCurrencyCode() {
        return "USD";
    }

    public String getSubscriptionPeriod() {
        return BillingClient.SkuType.SUBS.equals(type) ? "P1M" : "";
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + type + ", " + getPrice() + ")";
    }
}
