// Stand-in for com.android.billingclient.api.Purchase of Google Play Billing
// (com.android.billingclient:billing, not served on Maven Central): a purchase as the store
// reports it, read from the store's JSON as the library does.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    /** Purchase states, as the billing library numbers them. */
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    public String getOrderId() { return mParsedJson.optString("orderId"); }

    public String getPackageName() { return mParsedJson.optString("packageName"); }

    /** The product ids: "productIds" when present, else the single "productId". */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = mParsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (mParsedJson.has("productId")) {
            products.add(mParsedJson.optString("productId"));
        }
        return products;
    }

    public long getPurchaseTime() { return mParsedJson.optLong("purchaseTime"); }

    /** PurchaseState.PURCHASED for store state 0 (purchased), PENDING for 4, else unspecified. */
    public int getPurchaseState() {
        switch (mParsedJson.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
    }

    public boolean isAutoRenewing() { return mParsedJson.optBoolean("autoRenewing"); }

    public boolean isAcknowledged() { return mParsedJson.optBoolean("acknowledged", true); }

    @Override
    public String toString() { return "Purchase. Json: " + mOriginalJson; }
}
