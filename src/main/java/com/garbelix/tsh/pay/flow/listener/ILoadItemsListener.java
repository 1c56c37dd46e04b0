package com.garbelix.tsh.pay.flow.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;

import java.util.Map;

public interface ILoadItemsListener {

    /**
     * paymentItems maps each loaded item, in order, to its store details (null when none).
     */
    void onPaymentItemsLoadFinished(GPCException error, Map<GPCGameItem, GPCPaymentClientSkuDetails> paymentItems);
}
