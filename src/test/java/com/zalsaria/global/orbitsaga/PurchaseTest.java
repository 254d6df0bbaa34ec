/*
 * Drives in-app purchases through the activity against a bound billing service object. It covers
 * buying, the purchase screen's answer, resending an owned receipt, consuming, and failures. The
 * flow is purchaseProduct, then settle for the helper's thread, then processPendingRunnables for
 * the GL-thread queue, then onActivityResult followed by another drain. Results reach the game as
 * nativeNotifyPurchaseStatus calls, and the receipt and signature stay readable from the activity.
 */
package com.zalsaria.global.orbitsaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.UnpaidBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String PAID = "{\"productId\":\"gem_pack\",\"purchaseToken\":\"tok-1\"}";

    /** Test code only: a billing service that owns one unconsumed product and records what is consumed. */
    private static class OwningService extends UnpaidBillingService {
        final String receipt;
        final List<String> consumed = new ArrayList<>();

        OwningService(String receipt) {
            super(RuntimeEnvironment.getApplication());
            this.receipt = receipt;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (receipt != null) {
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("gem_pack");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(receipt);
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig-0");
            }
            return owned;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records every token it is handed, in order, and answers 0.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private ScarletNativeActivity game;

    /** Launches with the given billing service and buys gem_pack as the game does. */
    private void buy(IBinder billing) throws Exception {
        game = Host.launch(billing);
        game.purchaseProduct("gem_pack", "payload");
        Host.settle();
        // Drains the GL-thread queue so queued results reach the game before a test reads the
        // status.
        game.processPendingRunnables();
    }

    /** The purchase screen's answer for request 5429. */
    private void answer(int resultCode, Intent data) {
        game.onActivityResult(ScarletNativeActivity.BILLING_ACTIVITY_REQUEST_CODE, resultCode, data);
        game.processPendingRunnables();
    }

    private static Intent paid(int responseCode, String purchaseData) {
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", "sig-1");
    }

    private static String lastStatus() {
        // Returns null when no status was sent, and otherwise the latest one, since a test may
        // send several.
        String last = null;
        for (String call : Host.game()) {
            if (call.startsWith("nativeNotifyPurchaseStatus")) {
                last = call;
            }
        }
        return last;
    }

    private static boolean logged(String text) {
        // Matches a substring in the messages of any tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidPurchaseStartsBuyIntentAndCancelEndsInUserCancel() throws Exception {
        buy(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        // An unowned product starts the buy screen through an IntentSender under request code
        // 5429.
        assertEquals(5429, shadowOf(game).getLastIntentSenderRequest().requestCode);

        answer(Activity.RESULT_CANCELED, null);
        // Canceling reports status 1 and keeps no receipt.
        assertEquals("nativeNotifyPurchaseStatus(1)", lastStatus());
        assertNull(game.getBillingReceipt());
    }

    @Test
    public void consumeHandsLastPurchaseTokenToService() throws Exception {
        // With a null receipt the service owns nothing, so the buy screen is used.
        OwningService billing = new OwningService(null);
        buy(billing);
        answer(Activity.RESULT_OK, paid(0, PAID));
        assertEquals("nativeNotifyPurchaseStatus(0)", lastStatus());
        assertEquals(PAID, game.getBillingReceipt());

        game.consumeLastBoughtProduct();
        Host.settle();
        // Consume sends the purchaseToken from the last receipt's JSON, which here is tok-1.
        assertEquals(List.of("tok-1"), billing.consumed);
    }

    @Test
    public void withoutBillingServicePurchaseFails() throws Exception {
        // With a null binder the connection holds no service, so the purchase reports 6.
        buy(null);
        assertEquals("nativeNotifyPurchaseStatus(6)", lastStatus());
    }

    @Test
    public void ownedProductHasItsReceiptResentUnlessItLacksToken() throws Exception {
        buy(new OwningService("{\"productId\":\"gem_pack\",\"purchaseToken\":\"tok-0\"}"));
        assertEquals("nativeNotifyPurchaseStatus(0)", lastStatus());
        // An owned gem_pack is resent with status 0, its receipt and sig-0, and no buy screen is
        // started.
        assertEquals("{\"productId\":\"gem_pack\",\"purchaseToken\":\"tok-0\"}", game.getBillingReceipt());
        assertEquals("sig-0", game.getBillingSignature());
        assertNull(shadowOf(game).getLastIntentSenderRequest());

        // An owned receipt without a purchaseToken is refused with status 6.
        buy(new OwningService("{\"productId\":\"gem_pack\"}"));
        assertEquals("nativeNotifyPurchaseStatus(6)", lastStatus());
    }

    @Test
    public void paidAnswerPassesOnErrorCodeAndRefusesMalformedData() throws Exception {
        buy(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        answer(Activity.RESULT_OK, paid(7, PAID));
        // A nonzero response code in the answer is passed to the game unchanged.
        assertEquals("nativeNotifyPurchaseStatus(7)", lastStatus());

        // Data that is not JSON gives status 6 and leaves no receipt.
        answer(Activity.RESULT_OK, paid(0, "not json"));
        assertEquals("nativeNotifyPurchaseStatus(6)", lastStatus());
        assertNull(game.getBillingReceipt());
    }

    @Test
    public void consumeWithoutTokenOnlyLogsAndUnpaidServiceRefuses() throws Exception {
        game = Host.launch();
        // Before any purchase there is no token, so consume only logs.
        game.consumeLastBoughtProduct();
        assertTrue(logged("Empty product purchase token!"));

        // The answer is fed in without a prior purchase, and its receipt alone supplies tok-1 for
        // the consume.
        answer(Activity.RESULT_OK, paid(0, PAID));
        game.consumeLastBoughtProduct();
        Host.settle();
        // The unpaid service refuses the consume, and the game logs its response code 8.
        assertTrue(logged("Response code: 8"));
    }
}
