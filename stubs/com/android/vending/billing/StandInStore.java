/*
 * Answers billing calls from its product map and mOwned; unlike Google Play's billing service,
 * which also supports subscriptions, isBillingSupported gives 0 only for type inapp at API 3 or
 * later and 3 for subs.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service: a plain store that sells the products its host
 * gives it (product-details JSON, one per product) and answers as for an unpaid user. Nothing is
 * owned, so purchase lists are empty; mOwned (purchase token to {purchase JSON, signature}) is
 * filled by test code alone.
 */
public class StandInStore extends IInAppBillingService.Stub {

	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	public final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public StandInStore(Context context, Iterable<String> productDetails) {
		mContext = context;
		for (String details : productDetails) {
			mProducts.put(productId(details), details);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(id)) {
				details.add(mProducts.get(id));
			}
		}
		Bundle ret = response(0);
		ret.putStringArrayList("DETAILS_LIST", details);
		return ret;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku)) {
			return response(4);
		}
		for (String[] owned : mOwned.values()) {
			if (sku.equals(productId(owned[0]))) {
				return response(7);
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle ret = response(0);
		ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return ret;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Every entry in mOwned goes into one reply with no continuation token, and type and
		// continuationToken are ignored, unlike Google Play, which pages long purchase lists.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			data.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle ret = response(0);
		ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return ret;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (mOwned.remove(purchaseToken) != null) ? 0 : 8;
	}

	private static String productId(String json) {
		try {
			return new JSONObject(json).getString("productId");
		} catch (JSONException e) {
			return null;
		}
	}

	private static Bundle response(int code) {
		Bundle ret = new Bundle();
		ret.putInt("RESPONSE_CODE", code);
		return ret;
	}
}
