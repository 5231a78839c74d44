// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (not served here).
// Instances exist only when a test calls BillingClient.addTestPurchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    final String productType;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean autoRenewing;
    boolean acknowledged;

    Purchase(String productId, String productType, String purchaseToken, long purchaseTime) {
        this.products = Collections.singletonList(productId);
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        // This stub derives isAutoRenewing from the product type alone, whereas Play Billing reads
        // it from the purchase data, where it turns false once the subscription is cancelled.
        this.autoRenewing = BillingClient.ProductType.SUBS.equals(productType);
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * This stub always returns PURCHASED, whereas Play Billing can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(" + products + ", " + productType + ", " + purchaseToken + ")";
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
