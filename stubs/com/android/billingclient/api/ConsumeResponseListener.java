// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
