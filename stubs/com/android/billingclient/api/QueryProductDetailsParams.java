/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
    private List<Product> productList;

    public List<Product> getProductList()
    {
        return productList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList)
        {
            params.productList = productList;
            return this;
        }

        /**
         * No check is made here; the library's build throws on an empty list or mixed product
         * types.
         */
        public QueryProductDetailsParams build()
        {
            return params;
        }
    }

    public static class Product
    {
        private String productId;
        private String productType;

        public String getProductId()
        {
            return productId;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private final Product product = new Product();

            public Builder setProductId(String productId)
            {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType)
            {
                product.productType = productType;
                return this;
            }

            public Product build()
            {
                // The library's build throws when the id or type is missing.
                return product;
            }
        }
    }
}
