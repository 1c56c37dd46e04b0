package com.garbelix.tsh.pay.bean;

/**
 * One item that the payment platform offers; point items have category 11.
 */
public class GPCGameItem {

    public final String productId;
    public final int category;

    public GPCGameItem(String productId, int category) {
        this.productId = productId;
        this.category = category;
    }

    public String getProductId() {
        return productId;
    }

    public int getCategory() {
        return category;
    }
}
