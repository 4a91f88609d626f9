// Stand-in for Play billing's BillingClientStateListener (the billing service is not here).
package com.android.billingclient.api;


public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
