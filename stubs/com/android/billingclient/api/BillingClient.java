/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers on the main thread, as Play Billing does. Every client talks to the one BillingStore.
 */
public class BillingClient
{
    public @interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType
    {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            // Does nothing here, while the library records that pending purchases are allowed.
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private int connectionCode()
    {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        // Marks the client ready at once and always reports OK, whereas the library connects to
        // the Play Store service asynchronously and can report a failure.
        ready = true;
        handler.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    public boolean isReady()
    {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        // Ignores the feature and answers OK whenever connected, unlike the library, which says
        // whether that feature is supported.
        return result(connectionCode());
    }

    /**
     * The buyer does not pay (USER_CANCELED) unless BillingStore.setNextPurchaseState was called
     * for this purchase. An owned product cannot be bought again until it is consumed.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // The activity is ignored and no purchase screen opens; the outcome is decided here at
        // once.
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        int code = connectionCode();
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            if (BillingStore.owns(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else {
                Purchase purchase = BillingStore.buy(productId, params.getObfuscatedAccountId());
                if (purchase == null) {
                    code = BillingResponseCode.USER_CANCELED;
                } else {
                    purchases = Collections.singletonList(purchase);
                }
            }
        }
        final BillingResult billingResult = result(code);
        final List<Purchase> updated = purchases;
        handler.post(new Runnable() {
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, updated);
            }
        });
        return result(connectionCode());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
    {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = BillingStore.product(product.getProductId());
            if (details != null) {
                found.add(details);
            }
        }
        final BillingResult billingResult = result(connectionCode());
        handler.post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(billingResult, found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        int code = connectionCode();
        if (code == BillingResponseCode.OK && !BillingStore.consume(params.getPurchaseToken())) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        final BillingResult billingResult = result(code);
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeResponse(billingResult, params.getPurchaseToken());
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        // Subscriptions are never returned here, while the library also lists owned subscriptions
        // for SUBS.
        final List<Purchase> purchases = ProductType.INAPP.equals(params.getProductType())
                ? BillingStore.ownedPurchases() : new ArrayList<Purchase>();
        final BillingResult billingResult = result(connectionCode());
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, purchases);
            }
        });
    }
}
