/*
 * Stand-in for the Play Store of this device, shared by every BillingClient. Its catalogue is
 * empty until a caller adds products. A purchase is unpaid unless a test's own call to
 * setNextPurchaseState decides how the next one ends. A paid purchase gets an order id, a token
 * and a signature, and is owned until it is consumed.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class BillingStore
{
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Random random = new Random();
    private static Integer nextPurchaseState;

    private BillingStore() {}

    public static synchronized void addProduct(String productId, String title)
    {
        catalogue.put(productId, new ProductDetails(productId, title));
    }

    /**
     * The next purchase ends paid (Purchase.PurchaseState.PURCHASED) or pending (PENDING). Only
     * that one purchase: the one after it is unpaid again.
     */
    public static synchronized void setNextPurchaseState(int purchaseState)
    {
        nextPurchaseState = purchaseState;
    }

    public static synchronized List<Purchase> ownedPurchases()
    {
        return new ArrayList<>(owned);
    }

    public static synchronized void reset()
    {
        catalogue.clear();
        owned.clear();
        nextPurchaseState = null;
    }

    static synchronized ProductDetails product(String productId)
    {
        return catalogue.get(productId);
    }

    static synchronized boolean owns(String productId)
    {
        for (Purchase p : owned) {
            if (p.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String purchaseToken)
    {
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Returns null when the buyer does not pay. */
    static synchronized Purchase buy(String productId, String obfuscatedAccountId)
    {
        if (nextPurchaseState == null || catalogue.get(productId) == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", nextPurchaseState.intValue());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", obfuscatedAccountId);
            String original = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(original.getBytes(StandardCharsets.UTF_8));
            // The signature is a Base64 SHA-256 digest of the JSON, not the RSA signature the Play
            // Store makes with the app's key, so a check against that public key fails.
            Purchase purchase = new Purchase(original, Base64.getEncoder().encodeToString(digest));
            owned.add(purchase);
            nextPurchaseState = null;
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
