/*
 * Parses the purchase JSON once in the constructor into fields the shop reads through getters, and
 * keeps the raw JSON and the signature as received. Missing fields don't fail: optString gives an
 * empty string, and optLong and optInt give 0. Only text that isn't a JSON object throws
 * JSONException.
 */
package jp.belmeria.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON data and the signature of that data.
 */
public class Purchase {
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
