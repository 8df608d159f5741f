package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's product details request (not rebuilt): products and type.
 */
public class SkuDetailsParams {
    private List<String> skusList;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getType() {
        return type;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * No checks here, whereas Play Billing's build throws when the type or list is unset.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
