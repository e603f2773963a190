/*
 * Wraps an IabHelper for Google Play in-app billing and turns its callbacks into two polled
 * values: mRequestState (GP_REQUEST_*) and mResponseState (GP_ERROR_*). The constructor starts
 * helper setup, whose callback queries inventory and marks setup finished. buy sets WAIT and
 * launches the purchase flow, whose result comes back through handleActivityResult into
 * mPurchaseFinishedListener. restore, the consume calls and the product-list calls go to the
 * helper and update the same state. destroy disposes of the helper and nulls it, so the
 * helper-using methods must not be called after it.
 */
package jp.co.norvitra.BNGI0227.nativeplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import jp.co.norvitra.BNGI0227.util.IabHelper;
import jp.co.norvitra.BNGI0227.util.IabResult;
import jp.co.norvitra.BNGI0227.util.Inventory;
import jp.co.norvitra.BNGI0227.util.Purchase;

public class UnityGooglePlayPaymment {

	private Activity mParentActivity;
	/** アイテムの支払い情報を格納する */
	public String mSignature = "";
	public String mReceipt = "";
	public String mPayload = "";
	/** 各リクエストの処理状態 */
	private int mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
	/** 購入リクエストへの応答コード */
	private int mResponseState = ConstsVariables.GP_ERROR_NONE;
	/**
	 * Stays null until a restore call; each restore replaces it, and it is set to null when the
	 * helper returns none.
	 */
	private String mRestoredIDs[];//ストアに登録されていたアイテムのIDを格納する
	/**
	 * Becomes true only after a successful setup; on failure it stays false, and
	 * isHelperSetupFinished reports that.
	 */
	private boolean mHelperSetupFinished = false;
	IabHelper mHelper;

	/** (arbitrary) request code for the purchase flow */
	static final int RC_REQUEST = 10001;

	public UnityGooglePlayPaymment(Activity activity, String publicKey) {
		mParentActivity = activity;
		mHelper = new IabHelper(mParentActivity, publicKey);
		mHelper.enableDebugLogging(ConstsVariables.DEBUG);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e("CustomPlayerActivity", "IabHelper start failed...");
					return;
				}
				/**
				 * 支払いリストア
				 */
				mHelper.queryInventoryAsync(mGotInventoryListener);
				// This is set once the inventory query has been started, not when it finishes.
				mHelperSetupFinished = true;
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity relies on a false result to pass the activity result on to its superclass.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 支払い状況確認
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Only a failed inventory query changes state; on success the Inventory is not used
			// and the state is left as it was.
			if (result.isFailure()) {
				mRequestState = ConstsVariables.GP_REQUEST_ERROR;
				return;
			}
		}
	};

	/**
	 * 支払い完了
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The state is set to ERROR first, and the switch then sets only the response code.
			// The exception is 7, which becomes RESTORE with no error. IABHELPER_USER_CANCELLED is treated
			// like 1.
			if (result.isFailure()) {
				//ユーザーキャンセル時にはここ
				mRequestState = ConstsVariables.GP_REQUEST_ERROR;
				switch (result.getResponse()) {
					case 7:
						//商品の支払い済み
						mRequestState = ConstsVariables.GP_REQUEST_RESTORE;
						mResponseState = ConstsVariables.GP_ERROR_NONE;
						break;

					case 1:
						mResponseState = ConstsVariables.GP_ERROR_CANCELLED;
						break;

					case 4:
						mResponseState = ConstsVariables.GP_ERROR_INVALID_ITEM;
						break;

					case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
						mResponseState = ConstsVariables.GP_ERROR_NOT_ARROWED;
						break;

					case 5:
						mResponseState = ConstsVariables.GP_ERROR_CLIENT_INVALID;
						break;

					case IabHelper.IABHELPER_USER_CANCELLED:
						mResponseState = ConstsVariables.GP_ERROR_CANCELLED;
						break;

					default:
						mResponseState = ConstsVariables.GP_ERROR_UNKNOWN;
				}
			} else {
				mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
				mResponseState = ConstsVariables.GP_ERROR_NONE;
				// The receipt and signature are stored before the payload check, so they remain
				// set even when the check then marks an error.
				mReceipt = purchase.getOriginalJson();
				mSignature = purchase.getSignature();

				//購入結果の検証が必要
				if (!verifyDeveloperPayload(purchase)) {
					Log.d("Purchase.payLoadError", purchase.getDeveloperPayload() + " is not managed.");
					mRequestState = ConstsVariables.GP_REQUEST_ERROR;
					mResponseState = ConstsVariables.GP_ERROR_RECEIPT_INVALID;
				}
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		// Compares against the payload stored by the most recent buy call.
		return p.getDeveloperPayload().equals(mPayload);
	}

	/**
	 * アイテム消費
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// A successful consume sets only the request state; mResponseState keeps its
				// previous value.
				mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
			} else {
				mRequestState = ConstsVariables.GP_REQUEST_ERROR;
				mResponseState = ConstsVariables.GP_ERROR_UNKNOWN;
			}
		}
	};

	/**
	 * 終了処理
	 */
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		// After this, every method that uses mHelper would dereference null.
		mHelper = null;
	}

	/**
	 * 購入処理
	 */
	public boolean buy(String productId, String payload) {
		boolean ret = false;

		// While any request is in WAIT (buy, createPriceList and the product-detail calls all set
		// it), buy returns false and launches nothing.
		if (mRequestState != ConstsVariables.GP_REQUEST_WAIT) {
			mRequestState = ConstsVariables.GP_REQUEST_WAIT;
			mPayload = payload;

			mHelper.launchPurchaseFlow(mParentActivity, productId, RC_REQUEST, mPurchaseFinishedListener, mPayload);
			ret = true;
		}
		return ret;
	}

	/**
	 * 購入リクエストの処理状態を取得
	 */
	public int getRequest() {
		return mRequestState;
	}

	/**
	 * 購入リクエストの応答コードを取得
	 */
	public int getPurchaseState() {
		return mResponseState;
	}

	/**
	 * リクエストへの応答コードを取得
	 */
	public int getResponseCode() {
		return mResponseState;
	}

	/**
	 * 購入処理 リストア
	 */
	public boolean restore() {
		boolean ret = true;
		// The helper call returns synchronously. A null result gives ERROR together with
		// GP_ERROR_NONE, so callers must check the request state rather than the code.
		mRestoredIDs = mHelper.getRestoreData(mParentActivity.getPackageName());
		if (mRestoredIDs == null) {
			mRequestState = ConstsVariables.GP_REQUEST_ERROR;
			mResponseState = ConstsVariables.GP_ERROR_NONE;
			ret = false;
		} else {
			mRequestState = ConstsVariables.GP_REQUEST_RESTORE;
			mResponseState = ConstsVariables.GP_ERROR_NONE;
		}
		return ret;
	}

	/**
	 * restoreのステータス
	 */
	public int getRestoreResponseCode() {
		return mResponseState;
	}

	public boolean product(String[] productIds, int count) {
		boolean ret = false;
		// The arguments are not used; unless a request is pending, this only resets the state to
		// COMPLEATE with no error.
		if (mRequestState != ConstsVariables.GP_REQUEST_WAIT) {
			mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
			mResponseState = ConstsVariables.GP_ERROR_NONE;
			ret = true;
		}
		return ret;
	}


	/**
	 * 支払い情報を解析してstringに格納する
	 */
	public void loadPaymentData() {
		String payment_info[] = mHelper.getReceiptData(mParentActivity.getPackageName());
		if (payment_info != null) {
			// Index 0 holds the receipt JSON and index 1 the signature. A null result leaves
			// whatever the last purchase stored.
			mReceipt = payment_info[0];
			mSignature = payment_info[1];
		}
	}

	public String getReceipt() {
		// Reloads on every call, so helper data can replace a receipt stored by the purchase
		// listener.
		loadPaymentData();
		return mReceipt;
	}

	public String getSignedData() {
		loadPaymentData();
		return mSignature;
	}

	public String getValue(String productId) {
		return mHelper.getSkuItemValue(productId);
	}

	public String getCurrencyCode(String productId) {
		return mHelper.getSkuItemCurrencyCode(productId);
	}

	public String getTitle(String productId) {
		return mHelper.getSkuItemTitle(productId);
	}

	public String getDescription(String productId) {
		return mHelper.getSkuItemDescription(productId);
	}

	/**
	 * 商品一覧の取得をリクエストする
	 */
	public void createPriceList(String[] productIds) {
		// WAIT is visible only while the helper call runs. Afterwards the state becomes COMPLEATE
		// and NONE, whatever the helper did.
		mRequestState = ConstsVariables.GP_REQUEST_WAIT;
		mHelper.createSkuValueList(productIds, mParentActivity.getPackageName());
		mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
		mResponseState = ConstsVariables.GP_ERROR_NONE;
	}

	public void createProductDetails(String[] productIds) {
		mRequestState = ConstsVariables.GP_REQUEST_WAIT;
		mHelper.createSkuValueListInd(productIds, mParentActivity.getPackageName());
		mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
		mResponseState = ConstsVariables.GP_ERROR_NONE;
	}

	public void createProductDetailsAsync(final String[] productIds) {
		mRequestState = ConstsVariables.GP_REQUEST_WAIT;
		// Returns with the state still at WAIT; the runnable sets COMPLEATE after the helper call
		// finishes on the UI thread.
		mParentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.createSkuValueListInd(productIds, mParentActivity.getPackageName());
				mRequestState = ConstsVariables.GP_REQUEST_COMPLEATE;
				mResponseState = ConstsVariables.GP_ERROR_NONE;
			}
		});
	}

	/**
	 * Restoreにより取得され、未消費の商品の数を取得する
	 */
	public int getRestoreCount() {
		return (mRestoredIDs == null) ? 0 : mRestoredIDs.length;
	}

	/**
	 * 未消費な商品のIDを取得する
	 */
	public String getRestoreProductId(int num) {
		String ret = "";
		// An index at or beyond the list length, or no restore data, yields an empty string.
		if ((mRestoredIDs != null) && (mRestoredIDs.length > num)) {
			ret = mRestoredIDs[num];
		}
		return ret;
	}

	/**
	 * アイテムの消費
	 */
	public void consumeAll() {
		mHelper.consumeAll(mParentActivity.getPackageName(), mConsumeFinishedListener);
	}

	public void consume(String purchaseToken) {
		mHelper.consume(mParentActivity.getPackageName(), purchaseToken, mConsumeFinishedListener);
	}

	public int isFinishedConsume() {
		// Maps the helper's answer to 0 for finished and -1 for not yet finished.
		return (mHelper.isFinishedConsumeAll(mParentActivity.getPackageName()) ? 0 : -1);
	}

	/**
	 * 初期化の成功状態を返す
	 */
	public boolean isHelperSetupFinished() {
		return mHelperSetupFinished;
	}
}
