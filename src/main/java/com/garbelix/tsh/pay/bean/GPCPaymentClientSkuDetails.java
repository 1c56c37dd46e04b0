package com.garbelix.tsh.pay.bean;

/**
 * What the store's payment client says of one product.
 */
public class GPCPaymentClientSkuDetails {

    public final String productId;
    public final String price;

    public GPCPaymentClientSkuDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
