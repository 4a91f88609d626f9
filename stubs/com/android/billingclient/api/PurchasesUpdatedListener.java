// Stand-in for Play billing's PurchasesUpdatedListener (the billing service is not here).
package com.android.billingclient.api;


import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
