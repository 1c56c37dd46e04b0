package itemcache;

import com.garbelix.tsh.pay.bean.GPCGameItem;
import com.garbelix.tsh.pay.bean.GPCPaymentClientSkuDetails;
import com.garbelix.tsh.pay.flow.cache.ITEMS_SOURCE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the items of the last load and the store details saved for them. The game creates it and
 * hands it to the loading manager.
 */
public class PaymentItemsStore {

    public ITEMS_SOURCE source;
    public List<GPCGameItem> items = new ArrayList<>();
    public final Map<String, GPCPaymentClientSkuDetails> skuDetails = new HashMap<>();
    /**
     * True once the items hold the store details of their products.
     */
    public boolean composed = false;

    public synchronized void setSource(ITEMS_SOURCE source) {
        this.source = source;
    }

    /**
     * New items replace the old ones and drop their details. allItems go to PointItemsCache; the
     * store keeps the items offered here.
     */
    public synchronized void saveItems(List<GPCGameItem> allItems, List<GPCGameItem> items) {
        this.items = new ArrayList<>(items);
        skuDetails.clear();
        composed = false;
    }

    public synchronized boolean needCompose() {
        return !composed && !items.isEmpty();
    }

    public synchronized List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        for (GPCGameItem item : items) {
            skus.add(item.getProductId());
        }
        return skus;
    }

    public synchronized List<GPCGameItem> getItems() {
        return new ArrayList<>(items);
    }

    public synchronized void saveSkuDetails(List<GPCPaymentClientSkuDetails> details, boolean composed) {
        for (GPCPaymentClientSkuDetails detail : details) {
            skuDetails.put(detail.getProductId(), detail);
        }
        this.composed = composed;
    }

    public synchronized Map<GPCGameItem, GPCPaymentClientSkuDetails> getPaymentItems() {
        Map<GPCGameItem, GPCPaymentClientSkuDetails> paymentItems = new LinkedHashMap<>();
        for (GPCGameItem item : items) {
            paymentItems.put(item, skuDetails.get(item.getProductId()));
        }
        return paymentItems;
    }
}
