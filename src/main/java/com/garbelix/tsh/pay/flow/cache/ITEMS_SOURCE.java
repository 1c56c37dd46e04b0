/*
 * Tells where a load's items came from; the network is the one value.
 */
package com.garbelix.tsh.pay.flow.cache;

public enum ITEMS_SOURCE {
    LOADED_FROM_NETWORK
}
