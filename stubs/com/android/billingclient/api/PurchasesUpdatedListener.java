// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless the response code is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
