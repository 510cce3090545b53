/*
 * Stand-in for Google Play Billing (com.android.billingclient). See BillingStore for the store
 * that every client of this device shares.
 */
package com.android.billingclient.api;

public class BillingResult
{
    /**
     * Only the response code is carried here; the library's result also has a debug message.
     */
    private int responseCode;

    public int getResponseCode()
    {
        return responseCode;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode)
        {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build()
        {
            return result;
        }
    }
}
