// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
// The store is reachable while the Play Store app is installed on the device. Callbacks are made
// at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Records nothing in this stub, unlike the library, where this call turns on support for
         * pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** A connection drops once the Play Store app is gone; the state listener is told. */
    public boolean isReady() {
        // This stub fires the disconnect callback from inside isReady, whereas the library's
        // isReady only reports the state.
        if (ready && !PlayStore.isInstalled(context)) {
            ready = false;
            stateListener.onBillingServiceDisconnected();
        }
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = PlayStore.isInstalled(context);
        listener.onBillingSetupFinished(ready
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store app is not installed"));
    }

    public BillingResult isFeatureSupported(String feature) {
        // The feature argument is ignored here, so every feature counts as supported while
        // connected; the library answers per feature.
        return new BillingResult(isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    /**
     * This call and the calls below answer as if connected even before startConnection, unlike the
     * library, which replies SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails skuDetails = PlayStore.onSale.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.type)) {
                found.add(skuDetails);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.owned) {
            if (params.productType.equals(PlayStore.typeOf(purchase))) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** The outcome goes to the builder's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        List<Purchase> purchases = null;
        if (PlayStore.findOwned(params.skuDetails.getSku(), null) != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else if (!PlayStore.takePayment()) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase");
        } else {
            try {
                purchases = Collections.singletonList(PlayStore.buy(params));
                result = new BillingResult(BillingResponseCode.OK, "");
            } catch (Exception e) {
                result = new BillingResult(BillingResponseCode.ERROR, e.toString());
            }
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = PlayStore.findOwned(null, params.purchaseToken);
        if (purchase == null) {
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken);
        } else {
            PlayStore.owned.remove(purchase);
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
        }
    }
}
