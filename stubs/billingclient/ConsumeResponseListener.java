// Stand-in for Play billing's ConsumeResponseListener (the billing service is not here).
package billingclient;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
