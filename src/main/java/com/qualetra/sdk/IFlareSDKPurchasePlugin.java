/*
 * Purchase data arrives unmapped: price, currency code, item id and quantity.
 */
package com.qualetra.sdk;

/**
 * A plugin that receives purchases, where its config sets purchaseTrackingEnabled.
 */
public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String currency, String itemId, int quantity);
}
