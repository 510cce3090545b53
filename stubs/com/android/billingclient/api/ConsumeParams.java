/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

public class ConsumeParams
{
    private String purchaseToken;

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build()
        {
            // Nothing is checked and the builder's own object is returned; the library throws when
            // no token is set.
            return params;
        }
    }
}
