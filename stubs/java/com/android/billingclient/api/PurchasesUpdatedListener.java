// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the flow ended without a purchase (e.g. USER_CANCELED). */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
