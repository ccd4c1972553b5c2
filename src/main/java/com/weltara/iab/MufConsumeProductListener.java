/*
 * Relays the billing client's consume outcome to the callback GoogleBillingManager holds. An OK
 * code becomes onConsumeSuccess with the token; any other code becomes onFail tagged COMSUME, with
 * the response code and debug message. With no callback registered, the result is dropped.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/***
 * 消耗结果, 转给GoogleBillingManager的MufGoogleBillingListener
 */
public class MufConsumeProductListener implements ConsumeResponseListener {
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        if (listener == null)
            return;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onConsumeSuccess(purchaseToken);
        } else {
            listener.onFail(GoogleBillingManager.GoogleBillingTag.COMSUME, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
