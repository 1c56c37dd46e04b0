/*
 * Asks the store's payment client for the details of a list of product ids and turns its answer
 * into GPCPaymentClientSkuDetails for a listener. One PaymentClient is opened on the activity at
 * construction and serves every compose call until destroy ends its connection; the tests expect a
 * compose after destroy to report an error.
 */
package com.garbelix.tsh.pay.flow.composing;

import android.app.Activity;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.bean.PaymentType;

import java.util.ArrayList;
import java.util.List;

import store.PaymentClient;

/**
 * Composes the platform's items with what the store's payment client says of their products.
 */
public class PaymentItemsComposer {

    public static final String TAG = "PaymentItemsComposer";

    public interface GPCPaymentCardsComposedListener {
        void onPaymentCardsComposed(GPCException error, List<GPCPaymentClientSkuDetails> gpcPaymentClientSkuDetails);
    }

    public final PaymentType paymentType;
    public final PaymentClient paymentClient;

    public PaymentItemsComposer(Activity activity, PaymentType paymentType) {
        this.paymentType = paymentType;
        paymentClient = new PaymentClient(activity);
    }

    /**
     * Only the skus go to the payment client; items is used just for the log line. The sku type
     * comes from paymentType, "inapp" for INAPP.
     */
    public void compose(List<String> skus, List<GPCGameItem> items, GPCPaymentCardsComposedListener listener) {
        LogUtils.d(TAG, "compose " + skus.size() + " skus for " + items.size() + " items");
        paymentClient.querySkuDetails(paymentType.skuType, skus, (error, details) -> {
            List<GPCPaymentClientSkuDetails> skuDetails = new ArrayList<>();
            if (error != null) {
                LogUtils.e(TAG, "querySkuDetails failed: " + error);
                // The client's error text becomes the message, and the listener still gets an
                // empty, non-null list.
                listener.onPaymentCardsComposed(new GPCException(error, null), skuDetails);
                return;
            }
            for (PaymentClient.SkuDetails detail : details) {
                skuDetails.add(new GPCPaymentClientSkuDetails(detail.productId, detail.price));
            }
            listener.onPaymentCardsComposed(GPCException.noneException(), skuDetails);
        });
    }

    public void destroy() {
        paymentClient.endConnection();
    }
}
