package com.garbelix.tsh.pay.flow.composing;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.List;

/**
 * Loads the payment items ("cards") from a source and reports them once to the listener.
 */
public abstract class BasePaymentCardsLoader {

    public interface GPCPaymentCardsLoadedListener {
        /**
         * result is null when error.isOccurred().
         */
        void onPaymentCardsLoaded(GPCException error, PaymentCardsResult result);
    }

    public static class PaymentCardsResult {
        public final List<GPCGameItem> items;
        public final List<GPCGameItem> allItems;

        public PaymentCardsResult(List<GPCGameItem> items, List<GPCGameItem> allItems) {
            this.items = items;
            this.allItems = allItems;
        }

        public List<GPCGameItem> getItems() {
            return items;
        }

        public List<GPCGameItem> getAllItems() {
            return allItems;
        }
    }

    public abstract void loadCards(GPCPaymentCardsLoadedListener listener);
}
