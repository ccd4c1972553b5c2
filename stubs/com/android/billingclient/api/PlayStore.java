// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
// The Play Store behind it: the products on sale, the purchases the user owns, and whether the
// user pays. It answers unpaid; only payNextPurchase, a test's own call, makes the user pay once.
package com.android.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore {
    public static final String PACKAGE_NAME = "com.android.vending";

    static final Map<String, SkuDetails> onSale = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext = false;
    private static int orders = 0;

    public static void sell(SkuDetails skuDetails) {
        onSale.put(skuDetails.getSku(), skuDetails);
    }

    /** The user owns this purchase, as if bought earlier; its sku must be on sale. */
    public static void own(Purchase purchase) {
        owned.add(purchase);
    }

    public static void payNextPurchase() {
        payNext = true;
    }

    static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    static Purchase findOwned(String sku, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().get(0).equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static String typeOf(Purchase purchase) {
        SkuDetails skuDetails = onSale.get(purchase.getSkus().get(0));
        return skuDetails == null ? null : skuDetails.getType();
    }

    static Purchase buy(BillingFlowParams params) throws Exception {
        String json = new JSONObject()
                .put("orderId", "order-" + (++orders))
                .put("productIds", new JSONArray().put(params.skuDetails.getSku()))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("obfuscatedAccountId", params.obfuscatedAccountId)
                .put("obfuscatedProfileId", params.obfuscatedProfileId)
                .toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        owned.add(purchase);
        return purchase;
    }
}
