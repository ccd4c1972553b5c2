/*
 * Plays one session end to end and asserts nothing: its output is the printed events and one
 * printed log line. The store package must be present before IAB_init, and the skus are registered
 * before it so that the query run after connecting covers them. The support check, the purchase
 * and the consume then run against the connected client.
 */
package com.weltara.iab;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.weltara.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a game engine would play it: run with mvn -B test -Dtest=HostExample.
 * The native side is ShadowInAppPurchaseManager, which prints each event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInAppPurchaseManager.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this package the billing stub refuses setup, and IAB_init ends in a failure
        // event.
        shadowOf(activity.getPackageManager()).addPackage(PlayStore.PACKAGE_NAME);
        PlayStore.sell(new SkuDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\","
                + "\"description\":\"A pouch of gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        PlayStore.sell(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"description\":\"A month of VIP\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}"));
        ActivityUtil.getInstance().setCurrentActivity(activity);

        InAppPurchaseManager.IAB_addSku("gems_100");
        InAppPurchaseManager.IAB_AddSubscription("vip_month");
        InAppPurchaseManager.IAB_init("game", "google");
        InAppPurchaseManager.IAB_IsSubscriptionSupport();
        System.out.println("subscriptions: " + ShadowLog.getLogsForTag("PaymentManager").get(0).msg);
        // No payNextPurchase call comes before this, so the store treats the user as canceling:
        // the purchase fails, and the consume that follows finds nothing owned.
        InAppPurchaseManager.IAB_purchaseProduct("gems_100", "player-42");
        InAppPurchaseManager.IAB_consumeProduct("gems_100");
    }
}
