// Stand-in for Play billing's client (the billing store is not here): a plain store that answers
// unpaid. Setup finishes OK; each asked-for product id gets details with its productId and type;
// a purchase flow ends in USER_CANCELED with no purchase, unless a test's own call to
// payNextPurchase() made the store complete the next one as paid; queryPurchases lists what was
// paid and not consumed; consume of an unknown token is ITEM_NOT_OWNED. A client that is not
// ready answers SERVICE_DISCONNECTED. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int SERVICE_DISCONNECTED = -1;

    /** The store's owned purchases (token to purchase and its type), shared by all clients. */
    private static final Map<String, Object[]> owned = new LinkedHashMap<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static boolean payNext;

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For a test's own call only (package-private, so no script's call reaches it): the store
     * completes the next purchase flow as paid.
     */
    static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** For a test's own call only: the store's service goes away from every connected client. */
    static void loseService() {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            clients = new ArrayList<>(connected);
            connected.clear();
        }
        for (BillingClient client : clients) {
            client.ready = false;
            client.main.post(client.stateListener::onBillingServiceDisconnected);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(SERVICE_DISCONNECTED, "Service disconnected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        synchronized (BillingClient.class) {
            connected.add(this);
        }
        main.post(() -> listener.onBillingSetupFinished(result(OK, "")));
    }

    public void endConnection() {
        ready = false;
        synchronized (BillingClient.class) {
            connected.remove(this);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onSkuDetailsResponse(result(OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (payNext) {
                payNext = false;
                String token = UUID.randomUUID().toString();
                try {
                    purchase = new Purchase(new JSONObject()
                            .put("orderId", "GPA." + token.substring(0, 8))
                            .put("packageName", context.getPackageName())
                            .put("productId", params.skuDetails.getSku())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", token)
                            .put("quantity", 1)
                            .put("acknowledged", false)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(token, new Object[]{purchase, params.skuDetails.getType()});
            }
        }
        List<Purchase> purchases = new ArrayList<>();
        if (purchase != null) {
            purchases.add(purchase);
            main.post(() -> purchasesListener.onPurchasesUpdated(result(OK, ""), purchases));
        } else {
            main.post(() -> purchasesListener.onPurchasesUpdated(result(USER_CANCELED, "User canceled"), null));
        }
        return result(OK, "");
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Object[] entry : owned.values()) {
                if (entry[1].equals(type)) {
                    purchases.add((Purchase) entry[0]);
                }
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!ready) {
            main.post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean removed;
        synchronized (BillingClient.class) {
            removed = owned.remove(token) != null;
        }
        BillingResult answer = removed ? result(OK, "") : result(ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> listener.onConsumeResponse(answer, token));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
