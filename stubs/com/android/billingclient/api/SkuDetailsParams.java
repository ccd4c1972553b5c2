// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skusList = new ArrayList<>();
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        /** BillingClient.SkuType.INAPP or SUBS. */
        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Unlike the library, which builds a fresh object, this returns the builder's one shared
         * instance, so later setter calls change it.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
