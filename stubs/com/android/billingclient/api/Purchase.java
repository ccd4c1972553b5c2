// Stand-in for Google Play Billing's client library, which no registry here serves (see README).
// A purchase, read from its JSON text: orderId, productIds, purchaseTime, purchaseToken,
// purchaseState, obfuscatedAccountId and obfuscatedProfileId; the store signs that text.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public class AccountIdentifiers {
        public String getObfuscatedAccountId() {
            return json.optString("obfuscatedAccountId", null);
        }

        public String getObfuscatedProfileId() {
            return json.optString("obfuscatedProfileId", null);
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /**
     * Reads only productIds, whereas the library also falls back to a single productId field.
     */
    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers();
    }
}
