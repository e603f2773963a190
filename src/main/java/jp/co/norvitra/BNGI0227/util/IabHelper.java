/*
 * Binds Google Play's in-app billing service and wraps its calls for setup, purchase,
 * owned-purchase queries, consumption and product details, turning each answer into an IabResult.
 * startSetup must run first, and its connection callback must have fired before anything else
 * works: every other call checks mService and, while it is null, answers IABHELPER_NOT_SET_UP or
 * only logs. A purchase spans two calls. launchPurchaseFlow stores a request code and a listener,
 * and handleActivityResult later matches on them, verifies the returned purchase and clears the
 * listener. Owned purchases enter an Inventory only through verifiedPurchase, and product details
 * are cached by id in mSkuDetails for the getters.
 */
package jp.co.norvitra.BNGI0227.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp") for
 * UnityGooglePlayPaymment. Every purchase it hands on is first verified with the app's public key
 * (SHA1withRSA over the purchase JSON); one that does not verify is left out or fails.
 */
public class IabHelper {
	/**
	 * Play's success code. IabResult.isSuccess compares against it, and responseCode falls back to
	 * it when a bundle carries no code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported by startSetup, without waiting for any callback, when bindService returns false.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Set by handleActivityResult when the returned purchase is missing or its signature does not
	 * verify.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	/**
	 * Reported when startIntentSenderForResult throws, so no activity result will follow.
	 */
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Chosen whenever the purchase screen answers RESULT_CANCELED, whatever code its data carries.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_NOT_SET_UP = -1007;

	/**
	 * Passed as the API version on every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call passes this item type, so only in-app items are queried, bought or consumed.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * queryInventoryAsync posts to this main-looper handler, so its listener runs on the UI thread
	 * whichever thread called.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 商品ID → 商品詳細 */
	private final Map<String, JSONObject> mSkuDetails = new HashMap<String, JSONObject>();
	private boolean mDebugLog = false;
	/**
	 * Set by the connection callback and cleared on disconnect or dispose; while null, every
	 * service-backed method reports or logs "not set up".
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener, this describes the single purchase in flight; a second
	 * launch overwrites both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context rather than the caller's, so the binding and later calls
		// do not hold on to an activity.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/** Binds the billing service and reports whether it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called from onServiceConnected, after binding completes; it is
		// called directly below only when bindService fails.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// isBillingSupported returns Play's code itself, so a 0 here is what makes
					// setup succeed.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, "In-app billing support checked.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up.");
				}
				logDebug("Setup finished. " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls report IABHELPER_NOT_SET_UP until the service connects again.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the bind intent explicit, so only Play's own service answers
		// this action.
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// The connection is dropped so that dispose does not unbind something that was never
			// bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinds only when a connection is held; after a failed bind mServiceConn is already
			// null.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With no pending listener, a late purchase result makes handleActivityResult return
		// false.
		mPurchaseListener = null;
	}

	/** Returns at once; the owned purchases are reported later on the UI thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				// A fresh Inventory goes to each query, and the listener gets that same object,
				// which stays empty when the query fails.
				listener.onQueryInventoryFinished(queryPurchases(mContext.getPackageName(), inventory), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		if (mService == null) {
			// Without a service, the listener is called at once with IABHELPER_NOT_SET_UP.
			result = notSetUp();
		} else {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = responseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The request code and listener are stored before the purchase screen starts,
					// because its answer only reaches handleActivityResult, which checks them.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					// Returns without calling the listener; it is called later from
					// handleActivityResult.
					return;
				}
				// Play refused to give a buy intent, and its own code is passed on unchanged.
				result = new IabResult(response, "Unable to buy " + sku + ".");
			} catch (IntentSender.SendIntentException e) {
				// No activity result will come, so the listener is cleared; handleActivityResult
				// ignores the kept request code while no listener is set.
				mPurchaseListener = null;
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while starting the purchase.");
			}
		}
		Log.w(TAG, result.toString());
		listener.onIabPurchaseFinished(result, null);
	}

	/** Hands the purchase screen's answer to the purchase listener; false for other request codes. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks must pass: a different request code or no pending purchase returns false, so
		// the caller can handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so the same result cannot be delivered
		// twice and the listener may start another purchase.
		mPurchaseListener = null;
		Purchase purchase = null;
		// A missing intent counts as OK here, but the resultCode checks below still treat a null
		// intent as an unknown response.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_OK : responseCode(data.getExtras());
		IabResult result;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Purchase failed.");
		} else {
			// Missing extras give null strings, which verifiedPurchase rejects, so the result
			// becomes IABHELPER_VERIFICATION_FAILED.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = (purchase == null)
					? new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase missing or not verified.")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
		}
		logDebug("Purchase finished. " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** 所有中の検証済み商品のIDの一覧。サービスが答えない場合はnull */
	public String[] getRestoreData(String packageName) {
		Inventory inventory = new Inventory();
		// Returns null on failure, unlike an empty array, which means the query worked but nothing
		// verified is owned.
		if (queryPurchases(packageName, inventory).isFailure()) {
			return null;
		}
		List<Purchase> purchases = inventory.getAllPurchases();
		String[] ids = new String[purchases.size()];
		// Gives one id per verified purchase, in the order the service listed them.
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = purchases.get(i).getSku();
		}
		return ids;
	}

	/** {購入JSON, 署名} of the last owned purchase, or null when there is none. */
	public String[] getReceiptData(String packageName) {
		Inventory inventory = new Inventory();
		if (queryPurchases(packageName, inventory).isFailure() || inventory.getAllPurchases().isEmpty()) {
			return null;
		}
		List<Purchase> purchases = inventory.getAllPurchases();
		// Takes the last purchase in Play's list after unverified ones have been dropped.
		Purchase last = purchases.get(purchases.size() - 1);
		return new String[] { last.getOriginalJson(), last.getSignature() };
	}

	/** Asks for the details of all ids in one request. */
	public void createSkuValueList(String[] productIds, String packageName) {
		// The ids are copied into an ArrayList because Bundle.putStringArrayList takes only that
		// type.
		querySkuDetails(new ArrayList<String>(Arrays.asList(productIds)), packageName);
	}

	/** Asks for the details of each id in a request of its own. */
	public void createSkuValueListInd(String[] productIds, String packageName) {
		for (String id : productIds) {
			// Each id is its own request, so a failing request loses only that id's details.
			querySkuDetails(new ArrayList<String>(Collections.singletonList(id)), packageName);
		}
	}

	/** The price as a plain number ("120", "0.99"); "0" for a product not loaded. */
	public String getSkuItemValue(String productId) {
		JSONObject details = mSkuDetails.get(productId);
		return (details == null) ? "0"
				: BigDecimal.valueOf(details.optLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
	}

	public String getSkuItemCurrencyCode(String productId) {
		return skuDetail(productId, "price_currency_code");
	}

	public String getSkuItemTitle(String productId) {
		return skuDetail(productId, "title");
	}

	public String getSkuItemDescription(String productId) {
		return skuDetail(productId, "description");
	}

	/** Consumes every owned purchase, reporting each through the listener. */
	public void consumeAll(String packageName, OnConsumeFinishedListener listener) {
		Inventory inventory = new Inventory();
		IabResult result = queryPurchases(packageName, inventory);
		if (result.isFailure()) {
			// A failed query is reported once, with a null purchase.
			listener.onConsumeFinished(null, result);
			return;
		}
		for (Purchase purchase : inventory.getAllPurchases()) {
			// Each verified purchase is consumed and reported on its own, and a failure does not
			// stop the rest; unverified purchases are neither listed nor consumed.
			listener.onConsumeFinished(purchase, consumePurchase(packageName, purchase.getToken()));
		}
	}

	public void consume(String packageName, String purchaseToken, OnConsumeFinishedListener listener) {
		// Only the token is known here, so the listener always gets a null purchase.
		listener.onConsumeFinished(null, consumePurchase(packageName, purchaseToken));
	}

	/** True when nothing owned is left to consume. */
	public boolean isFinishedConsumeAll(String packageName) {
		Inventory inventory = new Inventory();
		// Also false when the query fails, so false does not prove that something is left.
		return queryPurchases(packageName, inventory).isSuccess() && inventory.getAllPurchases().isEmpty();
	}

	private IabResult consumePurchase(String packageName, String purchaseToken) {
		if (mService == null) {
			return notSetUp();
		}
		try {
			int response = mService.consumePurchase(API_VERSION, packageName, purchaseToken);
			// Play's code is returned as it is; any nonzero value makes the result a failure.
			return new IabResult(response, "Consume of " + purchaseToken + " answered.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
		}
	}

	/** Adds the owned purchases whose signatures verify to the inventory. */
	private IabResult queryPurchases(String packageName, Inventory inventory) {
		if (mService == null) {
			return notSetUp();
		}
		try {
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error getting purchases.");
			}
			// The two lists are parallel: the signature at index i belongs to the purchase JSON at
			// index i.
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); ++i) {
				Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
				// A purchase that does not verify is skipped (verifiedPurchase logs it), and the
				// query still reports success.
				if (purchase != null) {
					inventory.addPurchase(purchase);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases queried.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while getting purchases.");
		}
	}

	private void querySkuDetails(ArrayList<String> productIds, String packageName) {
		if (mService == null) {
			// There is no listener for product details, so failures only reach the log.
			Log.w(TAG, notSetUp().toString());
			return;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", productIds);
		try {
			Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			int response = responseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.w(TAG, "getSkuDetails failed (response " + response + ")");
				return;
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject item = new JSONObject(json);
				// Entries are keyed by the productId in each answer, so ids Play does not return
				// stay absent and a later query overwrites earlier details.
				mSkuDetails.put(item.getString("productId"), item);
			}
		} catch (RemoteException | JSONException e) {
			// A JSONException part-way through keeps the entries already stored.
			Log.w(TAG, "getSkuDetails failed", e);
		}
	}

	private String skuDetail(String productId, String name) {
		JSONObject details = mSkuDetails.get(productId);
		// Returns "" both for a product not loaded and for a field its details lack.
		return (details == null) ? "" : details.optString(name);
	}

	/** The purchase when its signature verifies with the public key, else null. */
	private Purchase verifiedPurchase(String json, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The public key is decoded as an X.509 SubjectPublicKeyInfo from Base64 on every
			// call.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers exactly these UTF-8 bytes, which is why Purchase keeps the JSON
			// text as it was received.
			verifier.update(json.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// If the signature verifies but the JSON does not parse, Purchase throws, and the
				// catch below turns the purchase into null.
				return new Purchase(json, signature);
			}
		} catch (Exception e) {
			// A missing purchase, a bad key, signature or JSON: not verified.
		}
		Log.w(TAG, "Purchase not verified: " + json);
		return null;
	}

	/** Play's RESPONSE_CODE, an int or a long; absent means OK. */
	private static int responseCode(Bundle bundle) {
		Object code = (bundle == null) ? null : bundle.get("RESPONSE_CODE");
		// Accepts an Integer or a Long, for example a Long 7 gives 7; an absent code or any other
		// type reads as OK.
		return (code instanceof Number) ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private static IabResult notSetUp() {
		return new IabResult(IABHELPER_NOT_SET_UP, "Billing service not set up.");
	}
}
