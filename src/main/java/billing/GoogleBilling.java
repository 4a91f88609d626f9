/*
 * Wraps one Google Play BillingClient for a Cocos2d-x game: the app supplies the Application,
 * opens a connection, loads product details, launches purchases, queries owned purchases and
 * consumes them. Details loaded by querySkuDetailsAsync are kept in skuDetailsMap, and
 * launchBillingFlow can only buy a sku already stored there. Purchase outcomes come back not from
 * launchBillingFlow but from the client's call to onPurchasesUpdated, which turns them into JSON
 * and sends a GoogleBillingEvent.OnPurchaseUpdated event to the JS side. Calls follow the order
 * setApplication, startConnection, then the query, launch and consume methods; endConnection drops
 * the client so the next startConnection builds a new one.
 */
package billing;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;
import org.json.JSONObject;

public class GoogleBilling implements PurchasesUpdatedListener {
    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed object when
     * another thread created it.
     */
    private static volatile GoogleBilling instance = null;

    private BillingClient billingClient = null;
    private Application application;
    /**
     * Keyed by sku; each successful details query adds or replaces entries, nothing removes them,
     * so they outlive endConnection.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private GoogleBilling() {

    }

    /**
     * Double-checked locking: the outer check skips the lock after the first call, and the inner
     * check stops two racing threads from both constructing an instance.
     */
    public static GoogleBilling getInstance() {
        if (instance == null) {
            synchronized (GoogleBilling.class) {
                if (instance == null) {
                    instance = new GoogleBilling();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the first startConnection, because the client builder takes this Application
     * as its context.
     */
    public void setApplication(Application app) {
        application = app;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The client is built once and reused; setListener(this) is what routes every purchase
        // result to onPurchasesUpdated.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        }

        // When the client is already ready nothing is started and the given listener is never
        // called, so a caller waiting on it gets no callback; isConnectionReady tells that case
        // apart.
        if (!billingClient.isReady()) {
            Logger.info("GoogleBilling: start connection to google play");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Logger.info("GoogleBilling: onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    // The caller's listener gets the same result after the log line; this class
                    // does not reconnect by itself, so any retry after a disconnect is up to that
                    // listener.
                    listener.onBillingSetupFinished(billingResult);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Logger.info("GoogleBilling: onBillingServiceDisconnected, will try again later.");
                    listener.onBillingServiceDisconnected();
                }
            });
        }
    }

    /**
     * False both before the first startConnection and after endConnection has cleared the client.
     */
    public boolean isConnectionReady() {
        boolean isReady = billingClient != null && billingClient.isReady();
        Logger.info(isReady ? "GoogleBilling: Connection is Ready" : "GoogleBilling: Connection is not Ready");
        return isReady;
    }

    /**
     * Uses billingClient without a null check, so startConnection must have built the client
     * first; itemType and skuList go into the params unchanged.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(itemType).setSkusList(skuList).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                switch (code) {
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Codes -1 through 6 only get an info log; the cache is filled only for
                        // code 0, and any code outside -1 to 6 goes to the error log.
                        Logger.info("GoogleBilling: onSkuDetailsResponse: code: %d msg: %s", code, msg);
                        break;
                    case 0:
                        // Remember the details so that launchBillingFlow can find them by sku
                        Logger.info("GoogleBilling: onSkuDetailsResponse: code: %d msg: %s", code, msg);
                        // A successful response may still carry a null list; a sku returned again
                        // replaces its earlier entry.
                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails: skuDetailsList) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                Logger.info("GoogleBilling: onSkuDetailsResponse: sku: %s json: %s", skuDetails.getSku(), skuDetails.getOriginalJson());
                            }
                        }
                        break;
                    default:
                        Logger.error("GoogleBilling: onSkuDetailsResponse: code: %d msg: %s", code, msg);
                }
                // Called on every path, success or not, and after the map is updated, so the
                // listener can launch a purchase for any returned sku at once.
                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
        });
    }
    
    /**
     * Only logs the launch response; the purchase result arrives later through onPurchasesUpdated.
     * Example: after querySkuDetailsAsync for ["coins"] returns code 0,
     * launchBillingFlow(activity, "coins") finds the cached entry, while an unqueried sku is
     * logged as "no skuDetails" and dropped.
     */
    public void launchBillingFlow(final Activity activity, final String sku) {
        // The readiness check and map lookup run inside the runnable, so they see the state when
        // the UI thread runs it, not when this method was called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!billingClient.isReady()) {
                    Logger.error("GoogleBilling: launchBillingFlow: billingClient is not ready");
                    return;
                }

                SkuDetails skuDetails = skuDetailsMap.get(sku);
                if (skuDetails == null) {
                    Logger.error("GoogleBilling: launchBillingFlow: no skuDetails");
                    return;
                }

                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
                int code = result.getResponseCode();
                String msg = result.getDebugMessage();
                Logger.info("GoogleBilling: launchBillingFlow: BillingResponse code: %d, messsage: %s", code, msg);
            }
        });
    }

    /**
     * If the client is missing or not ready the request is dropped and the listener is never
     * called.
     */
    public void queryPurchasesAsync(final String queryType, final PurchasesResponseListener listener) {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(queryType, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    int code = billingResult.getResponseCode();
                    String msg = billingResult.getDebugMessage();
                    Logger.info("GoogleBilling: onQueryPurchasesResponse: %d %s", code, msg);
                    listener.onQueryPurchasesResponse(billingResult, list);
                }
            });
        }
    }

    /**
     * Like querySkuDetailsAsync, this needs a built client; the listener gets the result and token
     * exactly as the client reports them, after a log line.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Logger.info("GoogleBilling: consumeAsync token: %s", purchaseToken);
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                Logger.info("GoogleBilling: onConsumeResponse: code: %d message: %s token: %s", code, msg, outToken);
                listener.onConsumeResponse(billingResult, outToken);
            }
        });
    }

    /**
     * Does nothing unless the client is ready; once ended, the field is nulled so the next
     * startConnection creates a fresh client with this class as its listener again.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            Logger.info("GoogleBilling: end connection");
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Codes 1, 7 and 5 only add a log line; every code, these included, is still forwarded to JS
     * below.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        Logger.info("GoogleBilling: onPurchasesUpdated: %d %s", code, msg);
        switch (code) {
            case 1:
                Logger.info("GoogleBilling: onPurchasesUpdated: User canceled the purchase");
                break;
            case 7:
                Logger.info("GoogleBilling: onPurchasesUpdated: The user already owns this item");
                break;
            case 5:
                Logger.error("GoogleBilling: onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
        // Forward the result and the purchases to the JS side
        Json.ObjectBuilder builder = new Json.ObjectBuilder();
        builder.put("code", code);
        builder.put("msg", msg);
        Json.ArrayBuilder purchasesBuilder = new Json.ArrayBuilder();
        // With a null list the event carries only code and msg and no "purchases" key, so on the
        // JS side that key is optional.
        if (list != null) {
            for (Purchase purchase : list) {
                // A purchase whose JSON fails to parse is skipped after its stack trace is
                // printed; the rest of the list is still added.
                try {
                    JSONObject jsonObj = new JSONObject(purchase.getOriginalJson());
                    purchasesBuilder.put(jsonObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            builder.put("purchases", purchasesBuilder.build());
        }
        // Fires once per update whatever the code, so a cancel with code 1 still sends an event
        // with "code" 1 and its message.
        JsApi.callBackEvent("GoogleBillingEvent.OnPurchaseUpdated", builder.build());
    }

}
