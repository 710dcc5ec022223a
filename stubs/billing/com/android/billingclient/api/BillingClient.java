// Stand-in for com.android.billingclient.api.BillingClient of Google Play Billing
// (com.android.billingclient:billing, not served on Maven Central). Only the product types the
// app names are here; there is no store to connect to.
package com.android.billingclient.api;

public abstract class BillingClient {

    /** Product types, as the billing library names them. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
