/*
 * Receives the billing outcomes. The adapter listeners in this package look it up from
 * GoogleBillingManager on every callback, so a subclass must be registered there before results
 * arrive, or they are lost. Each failure carries a tag naming the step that failed.
 */
package com.weltara.iab;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/***
 * GoogleBillingManager的回调, 由调用方实现后通过SetMufGoogleBillingListener传入
 */
public abstract class MufGoogleBillingListener {
    public abstract void onQuerySuccess(List<SkuDetails> skuDetails);

    public abstract void onPurchaseSuccess(Purchase purchase);

    public abstract void onSetupSuccess();

    public abstract void onSetupFailed(String msg);

    public abstract void onBillingServiceDisconnected();

    public abstract void onConsumeSuccess(String token);

    public abstract void onFail(GoogleBillingManager.GoogleBillingTag tag, int code, String msg);

    public abstract void onError(GoogleBillingManager.GoogleBillingTag tag, String msg);
}
