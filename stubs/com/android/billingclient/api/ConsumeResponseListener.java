// Stand-in for Play billing's ConsumeResponseListener (the billing service is not here).
package com.android.billingclient.api;


public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
