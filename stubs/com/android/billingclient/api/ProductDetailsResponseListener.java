/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
