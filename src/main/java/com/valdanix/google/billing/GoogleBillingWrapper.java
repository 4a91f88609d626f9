/*
 * Connects the script layer to the GoogleBilling singleton: each entry point parses a JSON
 * argument string, checks it, calls the matching asynchronous billing operation and reports the
 * outcome as JSON on the event named by callBackEvent. Input that fails its check is answered with
 * code 6 without calling GoogleBilling; otherwise code and msg carry the BillingResult response
 * code and debug message. isConnectionReady lets startConnection answer at once when a connection
 * already exists. Sku and purchase lists are passed on as the objects parsed from each item's
 * original JSON.
 */
package com.valdanix.google.billing;

import android.text.TextUtils;

import androidx.annotation.Keep;

import billing.GoogleBilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json.ArrayBuilder;
import org.cocos2dx.javascript.wrapper.js.Json.ObjectBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class GoogleBillingWrapper {

    @Keep
    public static boolean isConnectionReady() {
        return GoogleBilling.getInstance().isConnectionReady();
    }

    @Keep
    public static void startConnection(String callBackEvent) {
        // With no event name, the error is logged and success false is still sent to that same
        // empty name.
        if (TextUtils.isEmpty(callBackEvent)) {
            LogUtils.error("Google Billing: startConnection error, no call back event.");
            JsApi.callBackEvent(callBackEvent,
                    new ObjectBuilder()
                            .put("success", false)
                            .build()
            );
            return;
        }

        // An existing connection is reported as success at once, without the code and msg fields
        // that a new setup adds.
        if (isConnectionReady()) {
            JsApi.callBackEvent(callBackEvent,
                    new ObjectBuilder()
                            .put("success", true)
                            .build()
            );
            return;
        }
        GoogleBilling.getInstance().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult responseCode) {
                ObjectBuilder builder = new ObjectBuilder();
                // success is true whenever setup finishes, even with a non-OK response code, so
                // callers must read code for the real outcome.
                builder.put("success", true);
                builder.put("code", responseCode.getResponseCode());
                builder.put("msg", responseCode.getDebugMessage());
                JsApi.callBackEvent(callBackEvent, builder.build());
            }

            @Override
            public void onBillingServiceDisconnected() {
                JsApi.callBackEvent(callBackEvent,
                        new ObjectBuilder()
                                .put("success", false)
                                .build()
                );
            }
        });
    }

    @Keep
    public static void endConnection() {
        GoogleBilling.getInstance().endConnection();
    }

    @Keep
    public static void querySkus(String callBackEvent, String jsonObjStr) {
        // skuIds stays null unless productIds is a non-empty array; for example, {"productIds":
        // []} leaves it null and is rejected below with code 6.
        List<String> skuIds = null;
        String skuType = "";
        try {
            // A parse failure is only printed; the variables keep their defaults and the check
            // below rejects the call.
            JSONObject jsonObject = new JSONObject(jsonObjStr);
            if (jsonObject.has("productIds")) {
                JSONArray ids = jsonObject.getJSONArray("productIds");
                if (ids.length() > 0){
                    skuIds = new ArrayList<>();
                    for (int i = 0; i < ids.length(); i++) {
                        // Each element goes through toString, so numeric ids are accepted in their
                        // text form.
                        skuIds.add(ids.get(i).toString());
                    }
                }
            }
            // optString gives an empty string when skuType is missing, which the check below
            // rejects.
            skuType = jsonObject.optString("skuType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(callBackEvent)
                || TextUtils.isEmpty(skuType)
                || skuIds == null
                || skuIds.size() == 0) {
            LogUtils.error("Google Billing: querySkus error");
            JsApi.callBackEvent(callBackEvent,
                    new ObjectBuilder()
                            .put("code", 6)
                            .build()
            );
            return;
        }
        GoogleBilling.getInstance().querySkuDetailsAsync(skuType, skuIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                int code = responseCode.getResponseCode();
                String msg = responseCode.getDebugMessage();
                ObjectBuilder builder = new ObjectBuilder();
                builder.put("code", code);
                builder.put("msg", msg);
                // skus is added only for a non-null list, so an error reply can arrive with just
                // code and msg; items whose JSON fails to parse are skipped.
                if (skuDetailsList != null) {
                    ArrayBuilder skusBuilder = new ArrayBuilder();
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails detail = skuDetailsList.get(i);
                        try {
                            JSONObject object = new JSONObject(detail.getOriginalJson());
                            skusBuilder.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    builder.put("skus", skusBuilder.build());
                }

                JsApi.callBackEvent(callBackEvent, builder.build()
                );
            }
        });
    }

    @Keep
    public static void queryPurchases(String callBackEvent, String jsonObjStr) {
        String skuType = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonObjStr);
            // getString throws when skuType is absent, so the catch leaves the empty default and
            // the call is rejected.
            skuType = jsonObject.getString("skuType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(callBackEvent)
                || TextUtils.isEmpty(skuType) ){
            LogUtils.error("Google Billing: queryPurchases error");
            JsApi.callBackEvent(callBackEvent,
                    new ObjectBuilder()
                            .put("code", 6)
                            .build()
            );
            return;
        }
        GoogleBilling.getInstance().queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> purchases) {
                int code = responseCode.getResponseCode();
                String msg = responseCode.getDebugMessage();
                ObjectBuilder builder = new ObjectBuilder();
                builder.put("code", code);
                builder.put("msg", msg);
                // Same shape as querySkus: purchases appears only for a non-null list, and items
                // that cannot be parsed are dropped.
                if (purchases != null) {
                    ArrayBuilder purchasesBuilder = new ArrayBuilder();
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase entry = purchases.get(i);
                        try {
                            JSONObject object = new JSONObject(entry.getOriginalJson());
                            purchasesBuilder.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    builder.put("purchases", purchasesBuilder.build());
                }
                JsApi.callBackEvent(callBackEvent, builder.build()
                );
            }
        });
    }

    @Keep
    public static void launchBillingFlow(String jsonObjStr) {
        // This entry point takes no callback event and sends nothing to the script side; bad input
        // is only logged.
        String skuId = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonObjStr);
            skuId = jsonObject.getString("sku");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(skuId)) {
            LogUtils.error("Google Billing: launchBillingFlow params error");
            return;
        }

        // BaseActivity.Instance is passed as the activity for the billing flow, so it must be set
        // before this call.
        GoogleBilling.getInstance().launchBillingFlow(BaseActivity.Instance, skuId);
    }

    @Keep
    public static void consume(String callBackEvent, String jsonObjStr) {
        String purchaseToken = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonObjStr);
            // optString turns a missing purchaseToken into an empty string, which is rejected with
            // code 6.
            purchaseToken = jsonObject.optString("purchaseToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(callBackEvent)
                || TextUtils.isEmpty(purchaseToken) ){
            LogUtils.error("Google Billing: consume error");
            JsApi.callBackEvent(callBackEvent,
                    new ObjectBuilder()
                            .put("code", 6)
                            .build()
            );
            return;
        }

        GoogleBilling.getInstance().consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
                int code = responseCode.getResponseCode();
                String msg = responseCode.getDebugMessage();
                JsApi.callBackEvent(callBackEvent,
                        new ObjectBuilder()
                                .put("code", code)
                                .put("msg", msg)
                                .build()
                );
            }
        });
    }
}
