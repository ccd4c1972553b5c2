/*
 * Checks the plug-in's event stream as the native side receives it. Each test stocks the stub
 * store, calls the IAB_ entry points and reads, in order, the events the shadow collected. Codes
 * go by step: 100 connect, 200 inventory, 300 purchase, 400 consume. A negative code marks
 * failure, and the second number narrows the cause. Everything sits in static state, so tests
 * clear events before the calls they check.
 */
package com.weltara.iab;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.weltara.iab.ShadowInAppPurchaseManager.Event;
import com.weltara.sdk.tools.ActivityUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.weltara.iab.ShadowInAppPurchaseManager.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the IAB_ calls as a game does, with the billing stand-in's store set up by each test.
 * The plug-in's and the store's state live on across tests, so each test uses skus of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInAppPurchaseManager.class)
public class InAppPurchaseManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // events is a static list in the shadow; without this clear, a test would see events left
        // by earlier tests.
        events.clear();
        // A fresh Robolectric device has no Play Store package, so the billing stub stays
        // unavailable until connect() installs it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
    }

    /**
     * Every product sells at $1.99, which is 1990000 micros in USD. Its type decides whether the
     * in-app query or the subscription query finds it.
     */
    private static void sell(String sku, String type) throws Exception {
        PlayStore.sell(new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                .put("title", "Title " + sku).put("description", "About " + sku).put("price", "$1.99")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD").toString()));
    }

    private void connect() {
        shadowOf(activity.getPackageManager()).addPackage(PlayStore.PACKAGE_NAME);
        // The package is installed first; without it IAB_init reports -100 with the store's
        // message, as the first test shows.
        InAppPurchaseManager.IAB_init("game", "google");
    }

    /** Sells NAME_gem and the subscription NAME_vip, registers both and the unsold NAME_unsold, connects. */
    private void offer(String name) throws Exception {
        sell(name + "_gem", BillingClient.SkuType.INAPP);
        sell(name + "_vip", BillingClient.SkuType.SUBS);
        InAppPurchaseManager.IAB_addSku(name + "_gem");
        InAppPurchaseManager.IAB_AddSubscription(name + "_vip");
        // This sku is registered but never sold, so queries leave it out and purchasing it fails
        // with -352.
        InAppPurchaseManager.IAB_addSku(name + "_unsold");
        connect();
    }

    private static Event last() {
        // Throws if no event has arrived, so callers rely on the call under test having emitted at
        // least one.
        return events.get(events.size() - 1);
    }

    private static void assertLast(int code, int error) {
        // Compares code and error as one string, so a failing assertion shows both values.
        assertEquals(code + " " + error, last().code + " " + last().error);
    }

    private static JSONObject buy(String sku, String transactionId) throws Exception {
        // The store charges for one purchase per payNextPurchase call. The success event's message
        // is the purchase as JSON.
        PlayStore.payNextPurchase();
        InAppPurchaseManager.IAB_purchaseProduct(sku, transactionId);
        assertLast(300, 0);
        return new JSONObject(last().message);
    }

    /** Every sku reported by the 200 events, by name. */
    private static Map<String, JSONObject> inventory() throws Exception {
        // A later 200 event overwrites the entry for a sku it shares with an earlier one, so
        // repeated queries do not duplicate skus.
        Map<String, JSONObject> skus = new HashMap<>();
        for (Event event : events) {
            if (event.code == 200) {
                JSONArray array = new JSONObject(event.message).getJSONArray("skus");
                for (int i = 0; i < array.length(); i++) {
                    skus.put(array.getJSONObject(i).getString("sku"), array.getJSONObject(i));
                }
            }
        }
        return skus;
    }

    @Test
    public void initFailsWithoutTheStoreThenConnectsAndQueries() throws Exception {
        sell("init_gem", BillingClient.SkuType.INAPP);
        InAppPurchaseManager.IAB_addSku("init_gem");
        // Setup fails here, but the sku registered above is kept and shows up in the query that
        // runs after connecting below.
        InAppPurchaseManager.IAB_init("game", "google");
        assertLast(-100, 0);
        assertEquals("Play Store app is not installed", last().message);

        events.clear();
        connect();
        // A successful connect emits 100 first, then the 200 inventory from the query that follows
        // automatically.
        assertEquals(100, events.get(0).code);
        assertEquals(200, events.get(1).code);
        assertTrue(inventory().containsKey("init_gem"));
    }

    @Test
    public void droppedStoreConnectionIsReported() {
        connect();
        // Removing the package makes the stub client's next isReady() report a dropped connection.
        shadowOf(activity.getPackageManager()).removePackage(PlayStore.PACKAGE_NAME);
        events.clear();
        InAppPurchaseManager.IAB_queryInventory();
        // The disconnect arrives as -100 with error 0, in the "code error message" form of
        // Event.toString.
        assertEquals("-100 0 Service Disconnected", events.get(0).toString());
    }

    @Test
    public void queryInventoryReportsRegisteredProductsOnSale() throws Exception {
        offer("query");
        // The connect inside offer already emitted a 200, so clearing here means the inventory
        // reflects IAB_queryInventory alone.
        events.clear();
        InAppPurchaseManager.IAB_queryInventory();

        Map<String, JSONObject> skus = inventory();
        JSONObject gem = skus.get("query_gem");
        assertEquals("$1.99", gem.getString("price"));
        assertEquals("Title query_gem", gem.getString("title"));
        assertEquals("About query_gem", gem.getString("desc"));
        assertEquals("USD", gem.getString("currencyCode"));
        // The expected value is the String "1990000", so the plug-in must report priceAmountMicros
        // as a string; a number here would fail equals.
        assertEquals("1990000", gem.get("priceAmountMicros"));
        assertTrue(skus.containsKey("query_vip"));
        // A registered sku that the store does not sell is absent from the inventory.
        assertFalse(skus.containsKey("query_unsold"));
    }

    @Test
    public void queryReportsOwnedPurchasesWithTheirState() throws Exception {
        sell("owned_gem", BillingClient.SkuType.INAPP);
        sell("pending_gem", BillingClient.SkuType.INAPP);
        for (String sku : new String[]{"owned_gem", "pending_gem"}) {
            // One purchase is completed and one still pending; the query at connect reports both
            // of them as 300 events.
            int state = sku.equals("owned_gem") ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
            // The sku must also be on sale, because the store takes a purchase's type from the
            // product it sells.
            PlayStore.own(new Purchase(new JSONObject().put("orderId", "order-" + sku)
                    .put("productIds", new JSONArray().put(sku)).put("purchaseToken", "token-" + sku)
                    .put("purchaseState", state).toString(), "signature"));
        }
        connect();

        Map<String, Integer> errors = new HashMap<>();
        for (Event event : events) {
            if (event.code == 300) {
                // Errors are keyed by sku, so the order of the events does not matter.
                errors.put(new JSONObject(event.message).getString("sku"), event.error);
            }
        }
        assertEquals(Integer.valueOf(0), errors.get("owned_gem"));
        // A pending purchase is still reported with code 300, but its error is -355, while a
        // completed one carries 0.
        assertEquals(Integer.valueOf(-355), errors.get("pending_gem"));
    }

    @Test
    public void purchaseSucceedsOnlyWhenTheUserPays() throws Exception {
        offer("buy");
        // payNextPurchase was not called, so the store answers USER_CANCELED, and the plug-in
        // passes that code on as the error of -300.
        InAppPurchaseManager.IAB_purchaseProduct("buy_gem", "txn-1");
        assertLast(-300, BillingClient.BillingResponseCode.USER_CANCELED);

        JSONObject paid = buy("buy_gem", "txn-1");
        assertEquals("buy_gem", paid.getString("sku"));
        // developerPayload echoes the transaction id that was passed to IAB_purchaseProduct.
        assertEquals("txn-1", paid.getString("developerPayload"));
        assertFalse(paid.getString("orderId").isEmpty());
        assertFalse(paid.getString("signature").isEmpty());
        assertTrue(paid.getString("originalJson").contains("buy_gem"));
    }

    @Test
    public void transactionIdIsSplitIntoAccountAndProfileIds() throws Exception {
        String[] skus = {"split_63", "split_64", "split_120"};
        for (String sku : skus) {
            sell(sku, BillingClient.SkuType.INAPP);
            InAppPurchaseManager.IAB_addSku(sku);
        }
        connect();
        String id = "0123456789".repeat(12);

        // Up to 63 characters, the id goes whole into the account id and the profile id stays
        // empty.
        JSONObject whole = new JSONObject(buy("split_63", id.substring(0, 63)).getString("originalJson"));
        assertEquals(id.substring(0, 63), whole.getString("obfuscatedAccountId"));
        assertEquals("", whole.getString("obfuscatedProfileId"));

        // At 64 characters the id is split 60 + 4: the first 60 go to the account id and the last
        // 4 to the profile id, while developerPayload still holds all 64.
        JSONObject split = buy("split_64", id.substring(0, 64));
        JSONObject ids = new JSONObject(split.getString("originalJson"));
        assertEquals(id.substring(0, 60), ids.getString("obfuscatedAccountId"));
        assertEquals(id.substring(60, 64), ids.getString("obfuscatedProfileId"));
        assertEquals(id.substring(0, 64), split.getString("developerPayload"));

        // At 120 characters the payload comes back empty, yet the purchase still succeeds, because
        // buy() asserts code 300.
        assertEquals("", buy("split_120", id).getString("developerPayload"));
    }

    @Test
    public void purchaseIsRefusedWhenOwnedUnknownOrWithoutDetails() throws Exception {
        offer("refuse");
        buy("refuse_gem", "txn");
        buy("refuse_vip", "txn");

        // Buying an in-app sku that is already owned is refused by the plug-in itself, with -353.
        InAppPurchaseManager.IAB_purchaseProduct("refuse_gem", "txn");
        assertLast(-300, -353);
        // A subscription is not refused by the plug-in: the store answers that it is owned.
        InAppPurchaseManager.IAB_purchaseProduct("refuse_vip", "txn");
        assertLast(-300, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        // A sku that was never registered gives -351; one that is registered but not on sale gives
        // -352.
        InAppPurchaseManager.IAB_purchaseProduct("refuse_never_added", "txn");
        assertLast(-300, -351);
        InAppPurchaseManager.IAB_purchaseProduct("refuse_unsold", "txn");
        assertLast(-300, -352);
    }

    @Test
    public void consumeLetsTheProductBeBoughtAgain() throws Exception {
        offer("consume");
        buy("consume_gem", "txn");

        InAppPurchaseManager.IAB_consumeProduct("consume_gem");
        assertLast(400, 0);
        // The consume event's message is the sku, not the purchase token.
        assertEquals("consume_gem", last().message);
        // Consuming removed the purchase from the store, so buy() succeeds again.
        buy("consume_gem", "txn");
    }

    @Test
    public void consumeRefusesNothingOwnedAndKeepsSubscriptionsAtTheStore() throws Exception {
        // No purchase of this sku is owned, so the consume fails with -400 and error -401.
        InAppPurchaseManager.IAB_consumeProduct("consume_nothing");
        assertLast(-400, -401);

        offer("keep");
        buy("keep_vip", "txn");
        // The plug-in reports success for the subscription, yet the store still owns it, so buying
        // it again meets ITEM_ALREADY_OWNED.
        InAppPurchaseManager.IAB_consumeProduct("keep_vip");
        assertLast(400, 0);
        InAppPurchaseManager.IAB_purchaseProduct("keep_vip", "txn");
        assertLast(-300, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
    }

    @Test
    public void subscriptionSupportIsLoggedOnceConnected() {
        connect();
        InAppPurchaseManager.IAB_IsSubscriptionSupport();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PaymentManager");
        // The answer is read from the newest PaymentManager log line, which must begin with the
        // boolean result.
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("isSubscriptionSupport() =true"));
    }
}
