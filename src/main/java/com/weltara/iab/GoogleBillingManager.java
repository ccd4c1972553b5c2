/*
 * Wraps the Google Play BillingClient in a single shared instance that registers product IDs,
 * connects, loads product details, reports owned purchases and starts or consumes purchases.
 * Callers add in-app and subscription IDs and set a listener, then call build(activity) to create
 * the client once and connect it. startConnection returns true only when the client is already
 * ready. Otherwise it starts connecting and returns false, and the setup callback runs
 * queryInventory again. All results go to the one MufGoogleBillingListener, and every call site
 * skips notification when it is null.
 */
package com.weltara.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingManager {
    private static final String TAG = "MufSDK";
    /**
     * Created when the class loads; build() locks on this object and always returns it, whichever
     * instance build is called on.
     */
    private static final GoogleBillingManager Instance = new GoogleBillingManager();
    private final String mTag = "GoogleBillingManager";
    private BillingClient mBillingClient;
    /**
     * Receives all callbacks from this class; when it is null, results and errors are only logged
     * or dropped.
     */
    MufGoogleBillingListener mMufGoogleBillingListener = null;
    /**
     * Kept so that later build calls can call setListener on the same builder again.
     */
    private BillingClient.Builder builder = null;

    /**
     * Duplicate-free lists of IDs; queryInventory queries each list only when it is non-empty.
     */
    List<String> mSkuList = new ArrayList<>();
    List<String> mSubscriptionList = new ArrayList<>();
    /**
     * One purchases-updated listener, passed to the client and to every later builder.setListener
     * call.
     */
    private MufPurchasesListener mMufPurchasesListener = new MufPurchasesListener();

    public enum GoogleBillingTag {
        QUERY("query"), PURCHASE("purchase"), SETUP("setup"), COMSUME("comsume");
        public String TAG;

        GoogleBillingTag(String tag) {
            TAG = tag;
        }
    }

    public GoogleBillingManager() {

    }

    public static GoogleBillingManager getInstance() {
        return Instance;
    }

    public MufGoogleBillingListener getMufGoogleBillingListener() {
        return mMufGoogleBillingListener;
    }

    /***
     * 添加产品ID
     */
    public void AddSku(String sku) {
        // compareTo(...) == 0 is exact string equality here, so re-adding an ID does nothing and
        // the list keeps first-insertion order.
        for (String s : mSkuList) {
            if (s.compareTo(sku) == 0) {
                return;
            }
        }

        mSkuList.add(sku);
    }

    /***
     * 添加订阅产品ID
     */
    public void AddSubscription(String sku) {
        for (String s : mSubscriptionList) {
            if (s.compareTo(sku) == 0) {
                return;
            }
        }

        mSubscriptionList.add(sku);
    }

    /**
     * comsumeProduct uses this to choose between a real consume and only reporting success.
     */
    public boolean IsSubscription(String sku) {
        for (String s : mSubscriptionList) {
            if (s.compareTo(sku) == 0) {
                return true;
            }
        }

        return false;
    }

    /***
     * 设置MufGoogleBillingListener
     */
    public GoogleBillingManager SetMufGoogleBillingListener(MufGoogleBillingListener listener) {
        mMufGoogleBillingListener = listener;

        return this;
    }

    /***
     * 对BillingClient进行构建
     */
    public GoogleBillingManager build(Activity activity) {
        // Double-checked creation under the singleton's lock: the first call builds the client
        // with pending purchases enabled, and later calls only re-set the listener on the kept
        // builder.
        if (mBillingClient == null) {
            synchronized (Instance) {
                if (mBillingClient == null) {
                    builder = BillingClient.newBuilder(activity);
                    mBillingClient = builder
                            .setListener(mMufPurchasesListener)
                            .enablePendingPurchases()
                            .build();
                } else {
                    builder.setListener(mMufPurchasesListener);
                }
            }
        } else {
            builder.setListener(mMufPurchasesListener);
        }

        // If the client is already ready, inventory is queried now; otherwise the connection
        // started here queries it from onBillingSetupFinished once setup succeeds.
        synchronized (Instance) {
            if (Instance.startConnection()) {
                Instance.queryInventory();
            }
        }

        return Instance;
    }

    /***
     * 查询商品详情及未完成的订单
     */
    public void queryInventory() {
        // The runnable runs only if the client is ready; if not, it is dropped and the query waits
        // for the setup callback.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    if (mMufGoogleBillingListener != null) {
                        mMufGoogleBillingListener.onError(GoogleBillingManager.GoogleBillingTag.QUERY, "mBillingClient is nil");
                    }

                    return;
                }

                // One listener instance serves both the INAPP and SUBS detail queries, so it can
                // receive up to two callbacks per call.
                MufSkuDetailListener mufSkuDetailListener = new MufSkuDetailListener();

                if (!mSkuList.isEmpty()) {
                    SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
                    queryParams.setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(queryParams.build(), mufSkuDetailListener);
                }

                if (!mSubscriptionList.isEmpty()) {
                    SkuDetailsParams.Builder subsQueryParams = SkuDetailsParams.newBuilder();
                    subsQueryParams.setSkusList(mSubscriptionList).setType(BillingClient.SkuType.SUBS);
                    mBillingClient.querySkuDetailsAsync(subsQueryParams.build(), mufSkuDetailListener);
                }

                // Owned purchases are fetched after the detail requests are issued, but all three
                // calls complete asynchronously in no fixed order.
                queryPurchases();
            }
        });
    }

    /**
     * Not queued: when the client isn't ready, startConnection begins connecting and the runnable
     * is discarded.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (startConnection()) runnable.run();
    }

    /***
     * 查询是否有未完成的内购订单
     */
    public void queryPurchases() {
        // billingResult is ignored; a null list reports nothing. Each purchase the query returns
        // goes to onPurchaseSuccess, the same callback used for new purchases, so already-owned
        // purchases are re-reported on every inventory query.
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (list != null) {
                    for (Purchase purchase :
                            list) {
                        if (mMufGoogleBillingListener != null) {
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }
                    }
                }
            }
        };

        QueryPurchasesParams inappQueryPurchaseParam = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP)
                .build();

        queryPurchases(inappQueryPurchaseParam, listener);

        // Same handling as the in-app listener, applied to owned subscriptions.
        PurchasesResponseListener subsListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (list != null) {
                    for (Purchase purchase :
                            list) {
                        if (mMufGoogleBillingListener != null) {
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }
                    }
                }
            }
        };

        QueryPurchasesParams subsQueryPurchaseParam = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS)
                .build();

        queryPurchases(subsQueryPurchaseParam, subsListener);
    }

    /**
     * When the client is not ready, this only starts a connection and skips the query; the setup
     * callback's queryInventory runs it again.
     */
    private void queryPurchases(QueryPurchasesParams purchasesParams, PurchasesResponseListener listener) {
        if (mBillingClient == null)
            return;

        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            mBillingClient.queryPurchasesAsync(purchasesParams, listener);
        }
    }

    /**
     * A false result means either no client or a connection attempt started just now; the outcome
     * arrives later in the listener below.
     */
    private boolean startConnection() {
        if (mBillingClient == null) {
            Log.e(TAG, mTag + ", startConnection, BillingClient is null");
            return false;
        }

        Log.d(TAG, mTag + ", startConnection...");

        if (!mBillingClient.isReady()) {
            // Each call made while the client isn't ready starts another connection attempt with
            // its own state listener.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, mTag + ", startConnection, BillingClient setup succeeded");

                        // The BillingClient is ready. You can query purchases here.
                        if (mMufGoogleBillingListener != null)
                            mMufGoogleBillingListener.onSetupSuccess();

                        // By now the client is ready, so queryInventory runs its queries directly
                        // instead of reconnecting.
                        queryInventory();
                    } else {
                        // Falls back to an empty string so onSetupFailed never receives null.
                        String errMsg = "";

                        if (billingResult.getDebugMessage() != null) {
                            errMsg = billingResult.getDebugMessage();
                        }

                        Log.w(TAG, mTag + ", startConnection, BillingClient setup failed, code: " + responseCode + ", message: " + errMsg);

                        if (mMufGoogleBillingListener != null)
                            mMufGoogleBillingListener.onSetupFailed(errMsg);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, mTag + ", startConnection, onBillingServiceDisconnected");

                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    if (mMufGoogleBillingListener != null)
                        mMufGoogleBillingListener.onBillingServiceDisconnected();
                }
            });

            // Returns false even though connecting has begun, so the caller skips its work this
            // time.
            return false;
        }

        return true;
    }

    /***
     * 订单完成后消耗订单商品(仅用于非订阅产品)
     */
    public void comsumeProduct(Purchase purchase) {
        if (purchase == null) {
            Log.e(TAG, mTag + ", comsumeProduct, purchase is null");
            return;
        }

        if (mBillingClient == null) {
            Log.e(TAG, mTag + ", comsumeProduct, BillingClient is null");

            if (mMufGoogleBillingListener != null) {
                mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is nil");
            }
            return;
        }

        // Only the first SKU is used, so a purchase holding several SKUs is classified by its
        // first one.
        String sku = purchase.getSkus().get(0);
        boolean isSubs = IsSubscription(sku);
        Log.d(TAG, mTag + ", comsumeProduct, sku: " + sku + ", isSubs: " + isSubs + ", signature: "+purchase.getSignature());

        // Subscriptions are not consumed; the listener still gets onConsumeSuccess with the
        // purchase token, so callers can finish both kinds of order the same way.
        if (isSubs) {
            if (mMufGoogleBillingListener != null)
                mMufGoogleBillingListener.onConsumeSuccess(purchase.getPurchaseToken());
            return;
        }

        // When not connected, an error is reported, but a connection attempt has started, so
        // calling again later can succeed.
        if (startConnection()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // The consume result is delivered to a new MufConsumeProductListener for each call.
            mBillingClient.consumeAsync(consumeParams, new MufConsumeProductListener());
        } else {
            Log.e(TAG, mTag + ", comsumeProduct, startConnection failed");
            if (mMufGoogleBillingListener != null)
                mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
        }

    }

    /***
     * 购买
     * accountId 过长(>=120)时不传; 长度>=64时, 前60位作为accountId, 其余作为profileId
     */
    public void purchase(Activity activity, SkuDetails sku, String accountId) {
        if (mBillingClient == null) {
            Log.e(TAG, mTag + ", purchase, BillingClient is null");

            if (mMufGoogleBillingListener != null) {
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is nil");
            }

            return;
        }

        // accountId must be non-null, since its length is read.
        if (startConnection()) {
            String profileId = "";
            // Example: 130 chars sends an empty account ID and an empty profile ID; 100 chars
            // sends the first 60 chars as the account ID, and rest = 40, so the profile ID is
            // chars 60 to 99; 63 chars or fewer is sent unchanged with an empty profile ID. After
            // the first check the length is at most 119, so rest is at most 59 and the 60 cap is
            // never reached.
            if (accountId.length() >= 120) {
                accountId = "";
            } else if (accountId.length() >= 64) {
                String head = accountId.substring(0, 60);
                int rest = accountId.length() - 60;
                profileId = accountId.substring(60, (rest >= 60 ? 60 : rest) + 60);
                accountId = head;
            }

            Log.d(TAG, mTag + ", purchase, sku: " + sku.getSku());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();

            // The returned BillingResult is not checked; the purchase outcome arrives through
            // mMufPurchasesListener.
            mBillingClient.launchBillingFlow(activity, billingFlowParams);

        } else {
            Log.e(TAG, mTag + ", purchase, startConnection failed");

            if (mMufGoogleBillingListener != null) {
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
            }
        }
    }

    /**
     * Returns false when there is no client; the second isFeatureSupported call only supplies the
     * code for the log line.
     */
    public boolean isSubscriptionSupport() {
        boolean isSupported = false;
        if (mBillingClient != null) {
            isSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
            Log.d("PaymentManager", "isSubscriptionSupport() =" + isSupported + " code =" + mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }
        return isSupported;
    }
}
