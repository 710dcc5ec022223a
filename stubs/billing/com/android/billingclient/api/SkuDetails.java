// Stand-in for com.android.billingclient.api.SkuDetails of Google Play Billing
// (com.android.billingclient:billing, not served on Maven Central): a product's store details,
// read from the store's JSON as the library does.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSku() { return mParsedJson.optString("productId"); }

    public String getType() { return mParsedJson.optString("type"); }

    public String getPrice() { return mParsedJson.optString("price"); }

    public String getPriceCurrencyCode() { return mParsedJson.optString("price_currency_code"); }

    /** ISO 8601 period of a subscription, e.g. "P1M". */
    public String getSubscriptionPeriod() { return mParsedJson.optString("subscriptionPeriod"); }

    @Override
    public String toString() { return "SkuDetails: " + mOriginalJson; }
}
