/*
 * Parses a purchase's JSON once, in the constructor, and keeps the id, token and payload next to
 * the original text and signature. Fields missing from the JSON become "" through optString, and
 * JSON that does not parse throws JSONException.
 */
package jp.co.norvitra.BNGI0227.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase as the billing service reports it: its JSON and that JSON's signature. */
public class Purchase {
	/**
	 * Kept verbatim because the signature covers exactly this text, and getReceiptData hands it
	 * out.
	 */
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
