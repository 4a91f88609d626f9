// Stand-in for Play billing's SkuDetailsResponseListener (the billing service is not here).
package com.android.billingclient.api;


import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
