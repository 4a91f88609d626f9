// Stand-in for Play billing's product details (the billing service is not here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final String originalJson;
    private final String sku;
    private final String type;

    public SkuDetails(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.sku = json.getString("productId");
        this.type = json.getString("type");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Package-private here, unlike Play billing's public getType.
     */
    String getType() {
        return type;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
