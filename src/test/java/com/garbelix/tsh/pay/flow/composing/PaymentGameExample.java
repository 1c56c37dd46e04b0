/*
 * Runs one load against the server and price data named by system properties and prints each
 * reported item with its category and store price. The listener counts down a latch that the test
 * awaits for at most 30 seconds before destroying the manager.
 */
package com.garbelix.tsh.pay.flow.composing;

import android.app.Activity;

import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import itemcache.PaymentItemsStore;

/**
 * Plays the game's part: loads the payment items and prints what the listener gets. Input:
 * -Dserver (the platform's address), -Dplatform, -Dcountry, -Dpaymentclient.data (the store's
 * prices for the payment-client stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentGameExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the manager loads, as PlatformCardsLoader reads it on its request thread.
        PlatformCardsLoader.serverUrl = System.getProperty("server");
        PaymentItemsLoadingManager manager = new PaymentItemsLoadingManager(activity, PaymentType.INAPP,
                System.getProperty("platform"), System.getProperty("country"), new PaymentItemsStore());
        CountDownLatch done = new CountDownLatch(1);
        manager.loadItems((error, paymentItems) -> {
            if (error.isOccurred()) {
                System.out.println("error: " + error.getMessage() + ": " + error.getCause());
            }
            for (Map.Entry<GPCGameItem, GPCPaymentClientSkuDetails> item : paymentItems.entrySet()) {
                // An item without store details prints price none.
                System.out.println(item.getKey().getProductId() + " category " + item.getKey().getCategory()
                        + " price " + (item.getValue() == null ? "none" : item.getValue().getPrice()));
            }
            done.countDown();
        });
        // The await result is not checked: after 30 seconds the manager is destroyed whether or
        // not the listener ran.
        done.await(30, TimeUnit.SECONDS);
        manager.destroy();
    }
}
