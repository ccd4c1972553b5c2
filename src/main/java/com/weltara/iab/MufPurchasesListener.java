/*
 * Relays the outcome of a billing flow to the GoogleBillingManager callback, with one
 * onPurchaseSuccess per purchase in the list.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/***
 * 购买结果, 转给GoogleBillingManager的MufGoogleBillingListener
 */
public class MufPurchasesListener implements PurchasesUpdatedListener {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        if (listener == null)
            return;

        // Any code other than OK, a user's cancel included, becomes a single onFail tagged
        // PURCHASE, and the list is not read.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onFail(GoogleBillingManager.GoogleBillingTag.PURCHASE, billingResult.getResponseCode(), billingResult.getDebugMessage());
        } else if (list != null) {
            for (Purchase purchase : list) {
                listener.onPurchaseSuccess(purchase);
            }
        }
    }
}
