/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    public @interface PurchaseState
    {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getOrderId()
    {
        return json.optString("orderId");
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState()
    {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public List<String> getProducts()
    {
        return getSkus();
    }

    public ArrayList<String> getSkus()
    {
        ArrayList<String> products = new ArrayList<>();
        // There is always one entry here, an empty string when the JSON has no productId; the
        // library also reads a productIds array.
        products.add(json.optString("productId"));
        return products;
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + originalJson;
    }
}
