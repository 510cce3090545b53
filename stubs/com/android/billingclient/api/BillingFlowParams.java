/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    private List<ProductDetailsParams> productDetailsParamsList;
    private String obfuscatedAccountId;

    public List<ProductDetailsParams> getProductDetailsParamsList()
    {
        return productDetailsParamsList;
    }

    public String getObfuscatedAccountId()
    {
        return obfuscatedAccountId;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list)
        {
            params.productDetailsParamsList = list;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId)
        {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build()
        {
            // Each build here hands out the builder's own object, so setters called later change
            // it; the library's build makes a new object.
            return params;
        }
    }

    public static class ProductDetailsParams
    {
        private ProductDetails productDetails;

        public ProductDetails getProductDetails()
        {
            return productDetails;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails)
            {
                params.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build()
            {
                // The library's build throws when no product details were set; this one checks
                // nothing.
                return params;
            }
        }
    }
}
