/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

public class ProductDetails
{
    /**
     * Only the id and title are held here; the library's details also give type, description and
     * offer prices.
     */
    private final String productId;
    private final String title;

    ProductDetails(String productId, String title)
    {
        this.productId = productId;
        this.title = title;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return "ProductDetails{productId=" + productId + ", title=" + title + "}";
    }
}
