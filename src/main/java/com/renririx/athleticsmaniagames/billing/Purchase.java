/*
 * Holds one purchase as the billing service reported it. The JSON is parsed once, in the
 * constructor, into the SKU, order id, token and developer payload. The untouched JSON and its
 * signature are kept as well, so Server.buyPremium can send them on exactly as they were signed.
 */
package com.renririx.athleticsmaniagames.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON makes the constructor throw JSONException; IabHelper reports that as a
        // bad response.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing field, so a purchase without a token fails
        // consumeAsync's empty-token check instead of being sent.
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo: " + mOriginalJson; }
}
