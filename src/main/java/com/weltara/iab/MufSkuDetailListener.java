/*
 * Relays a product-details answer to the GoogleBillingManager callback. An OK result passes the
 * whole list, which may be empty, to onQuerySuccess; any other code goes to onFail tagged QUERY.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/***
 * 商品详情查询结果, 转给GoogleBillingManager的MufGoogleBillingListener
 */
public class MufSkuDetailListener implements SkuDetailsResponseListener {
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        // With no callback registered the answer is discarded, and nothing retries the query.
        if (listener == null)
            return;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onQuerySuccess(list);
        } else {
            listener.onFail(GoogleBillingManager.GoogleBillingTag.QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
