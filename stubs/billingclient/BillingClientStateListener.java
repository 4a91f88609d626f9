// Stand-in for Play billing's BillingClientStateListener (the billing service is not here).
package billingclient;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
