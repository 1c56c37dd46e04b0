package com.garbelix.tsh.pay.bean;

/**
 * The kind of product that the store's payment client is asked about.
 */
public enum PaymentType {
    INAPP("inapp");

    public final String skuType;

    PaymentType(String skuType) {
        this.skuType = skuType;
    }
}
