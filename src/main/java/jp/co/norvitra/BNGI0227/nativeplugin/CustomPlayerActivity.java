/*
 * Hosts the Unity player and gives Unity-side code one entry point through the static sInstance.
 * That entry point offers a hidden WebView overlay, alert dialogs, device and locale queries, date
 * conversions, and pass-through wrappers for in-app billing. onCreate must run first: it sets
 * sInstance, the Handler that alert posts to, and the WebView that inlineWebViewShow and
 * closeWebView later move, show and hide on the UI thread. The billing wrappers forward to a
 * UnityGooglePlayPaymment that exists only after initializePayment. onActivityResult lets that
 * object claim activity results before the superclass, and onDestroy disposes of it.
 */
package jp.co.norvitra.BNGI0227.nativeplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** アプリ全体で使用するActivity */
@SuppressLint("SetJavaScriptEnabled")
public class CustomPlayerActivity extends UnityPlayerActivity {

	/** 唯一のインスタンス */
	public static CustomPlayerActivity sInstance;
	/**
	 * Created in onCreate on the main thread, so tasks posted by alert run on the UI thread.
	 */
	private Handler mHandler;
	private WebView mWebView;
	/**
	 * alert writes these two fields before posting, and the posted task reads the fields when it
	 * runs rather than using the method arguments.
	 */
	private String mDialogMessage = "";
	private String mDialogTitleMessage = "";

	/** アプリ内通貨 支払い処理 */
	private UnityGooglePlayPaymment mPaymment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else uses it; alert's dialog builder takes sInstance as its context.
		sInstance = this;
		mHandler = new Handler();

		// One WebView is created here and reused by every show and close, so its history and
		// settings carry over between uses.
		mWebView = new WebView(this);
		mWebView.getSettings().setUserAgentString("Android");

		FrameLayout layout = new FrameLayout(this);
		// addContentView layers this FrameLayout over the Unity view already in place instead of
		// replacing it.
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.NO_GRAVITY);
		// The 85 px top margin is only the starting layout; each inlineWebViewShow call replaces
		// these params with its own margins.
		lparam.setMargins(0, 85, 0, 0);
		layout.addView(mWebView, lparam);

		WebSettings webSettings = mWebView.getSettings();
		// Pinch to Zoom
		webSettings.setSupportZoom(false);
		//javascriptの実行を許可する
		webSettings.setJavaScriptEnabled(true);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());
		// The view stays hidden until inlineWebViewShow makes it visible.
		mWebView.setVisibility(View.GONE);
		HideNavigationBar();

		Log.d("CustomPlayerActivity", "onCreate");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applied each time focus returns, for example after an alert dialog closes.
		if (hasFocus) {
			// フォーカスが合った場合はナビゲーションバーを非表示にする
			HideNavigationBar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mPaymment is null here if initializePayment was never called.
		if (mPaymment != null) {
			mPaymment.destroy();
		}
	}

	public void endApplication() {
		this.finish();
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it.  The <var>resultCode</var> will be
	 * {@link #RESULT_CANCELED} if the activity explicitly returned that,
	 * didn't return any result, or crashed during its operation.
	 *
	 * <p>You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 * @see #startActivityForResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass gets the result when no payment object exists, or when the helper returns
		// false because the result is not for its purchase flow.
		if (mPaymment == null || !mPaymment.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * アプリ内通貨 支払い処理の初期化
	 */
	public void initializePayment(String publickey) {
		// Only the first call creates the object; later calls, even with another key, change
		// nothing.
		if (mPaymment == null) {
			mPaymment = new UnityGooglePlayPaymment(this, publickey);
			Log.d("CustomPlayerActivity", "initializePayment");
		}
	}

	/**
	 * Each payment wrapper returns a fixed value before initializePayment: false here,
	 * GP_REQUEST_COMPLEATE for getRequest, GP_ERROR_NONE for getPurchaseState,
	 * GP_ERROR_RECEIPT_INVALID for getResponseCode, "0" for getValue, and otherwise empty strings.
	 */
	public boolean buy(String productId, String payload) {
		return (mPaymment != null) ? mPaymment.buy(productId, payload) : false;
	}

	public int getRequest() {
		return (mPaymment != null) ? mPaymment.getRequest() : ConstsVariables.GP_REQUEST_COMPLEATE;
	}

	public int getPurchaseState() {
		return (mPaymment != null) ? mPaymment.getPurchaseState() : ConstsVariables.GP_ERROR_NONE;
	}

	public int getResponseCode() {
		return (mPaymment != null) ? mPaymment.getResponseCode() : ConstsVariables.GP_ERROR_RECEIPT_INVALID;
	}

	public boolean restore() {
		return (mPaymment != null) ? mPaymment.restore() : false;
	}

	public String getReceipt() {
		return (mPaymment != null) ? mPaymment.getReceipt() : "";
	}

	public String getSignedData() {
		return (mPaymment != null) ? mPaymment.getSignedData() : "";
	}

	public void createPriceList(String[] productIds) {
		if (mPaymment != null) {
			mPaymment.createPriceList(productIds);
		}
	}

	public void createProductDetails(String[] productIds) {
		if (mPaymment != null) {
			mPaymment.createProductDetails(productIds);
		}
	}

	public void createProductDetailsAsync(String[] productIds) {
		if (mPaymment != null) {
			mPaymment.createProductDetailsAsync(productIds);
		}
	}

	public String getValue(String productId) {
		return (mPaymment != null) ? mPaymment.getValue(productId) : "0";
	}

	public String getCurrencyCode(String productId) {
		return (mPaymment != null) ? mPaymment.getCurrencyCode(productId) : "";
	}

	public String getProductTitle(String productId) {
		return (mPaymment != null) ? mPaymment.getTitle(productId) : "";
	}

	public String getProductDesc(String productId) {
		return (mPaymment != null) ? mPaymment.getDescription(productId) : "";
	}

	public boolean product(String[] productIds, int count) {
		return (mPaymment != null) ? mPaymment.product(productIds, count) : false;
	}

	public int getRestoreCount() {
		// Returns 0 when billing was never initialized, the same as an empty restore list.
		return (mPaymment != null) ? mPaymment.getRestoreCount() : 0;
	}

	public String getRestoreProductId(int num) {
		return (mPaymment != null) ? mPaymment.getRestoreProductId(num) : "";
	}

	public void consumeAll() {
		if (mPaymment != null) {
			mPaymment.consumeAll();
		}
	}

	public int isFinishedConsume() {
		// Returns 0 without a payment object, which the payment class also uses to mean
		// consumption is finished.
		return (mPaymment != null) ? mPaymment.isFinishedConsume() : 0;
	}

	public boolean isFinishedSetup() {
		return (mPaymment != null) ? mPaymment.isHelperSetupFinished() : false;
	}

	/** アラートダイアログを表示する */
	public void alert(final String message, final String title) {
		mDialogMessage = message;
		mDialogTitleMessage = title;
		// The Thread is used only as a Runnable: post runs its run() on the main looper, and it is
		// never started as a separate thread.
		mHandler.post(new Thread() {
			@Override
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(sInstance);
				bld.setTitle(mDialogTitleMessage);
				bld.setMessage(mDialogMessage);
				// A null listener makes the OK button just dismiss the dialog.
				bld.setNeutralButton("OK", null);
				AlertDialog dialog = bld.create();
				dialog.show();
			}
		});
	}

	/**
	 * Below API 19 this does nothing, so the navigation bar stays visible on those devices.
	 */
	private void HideNavigationBar() {
		//IMMERSIVEは4.4で新しく定数が作成されたので
		//SDKが4.4である事はチェックしなければならない
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * InlineWebViewを表示する
	 */
	public void inlineWebViewShow(final String url, final int left, final int right, final int top, final int bottom) {
		// All view changes are posted to the UI thread, because WebView and layout calls must run
		// there whichever thread the caller is on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				// The parameter order differs from setMargins: inlineWebViewShow(url, 10, 20, 30,
				// 40) gives left 10, top 30, right 20 and bottom 40.
				lparam.setMargins(left, top, right, bottom);
				mWebView.setLayoutParams(lparam);
				mWebView.loadUrl(url);
				mWebView.setVisibility(View.VISIBLE);
				//フォーカスを持って行かないとキーボードでstartが押せない
				mWebView.requestFocus(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * InlineWebViewを閉じる
	 */
	public void closeWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Loading a blank page before hiding means the old page is not what appears if the
				// view is shown again before the next URL loads.
				mWebView.loadUrl("about:blank");
				mWebView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * A cookie part matches when it contains CookieName anywhere, and the last matching part gives
	 * the value, or "" when it has none. Returns null when the site has no cookies or no part matches.
	 */
	public String getCookie(String siteName, String CookieName) {
		String CookieValue = null;

		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(siteName);
		if ( (cookies != null) && (cookies.length() > 0) ) {
			// Parts keep their leading space after the split. That still works, because the match
			// uses contains rather than equals.
			String[] cookieParts = cookies.split("[;]");
			for (String cookiePart : cookieParts) {
				if (cookiePart.contains(CookieName)) {
					// Only the text between the first and second '=' is kept; for example, the
					// part "k=a=b" yields "a".
					String[] nameAndValue = cookiePart.split("[=]");
					CookieValue = (nameAndValue.length > 1) ? nameAndValue[1] : "";
				}
			}
			return CookieValue;
		}
		return null;
	}

	/**
	 * Reports true when the named package is installed, or else when a "su" process can be
	 * started. Any process that starts is destroyed at once.
	 */
	public boolean isRoot() {
		boolean rooted = false;
		try {
			getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			rooted = true;
		} catch (PackageManager.NameNotFoundException e) {

		} catch (Exception e) {
			rooted = false;
		}
		if (!rooted) {
			Process proc = null;
			try {
				proc = Runtime.getRuntime().exec("su");
				rooted = true;
			} catch (Exception e) {
				rooted = false;
			} finally {
				if (proc != null) {
					proc.destroy();
				}
			}
		}
		return rooted;
	}

	/**
	 * Returns true as soon as any one name resolves, so it stops at the first hit. An empty array
	 * returns false.
	 */
	public boolean isInstalled(String[] packageNames) {
		boolean installed = false;
		PackageManager pm = getPackageManager();
		int len = packageNames.length;

		for (int i = 0; i < len; ++i) {
			try {
				pm.getApplicationInfo(packageNames[i], 0);
				installed = true;
				break;
			} catch (PackageManager.NameNotFoundException e) {
			} catch (Exception e) {
			}
		}
		return installed;
	}


	/**
	 * AppStore上に表示される版を取得する
	 */
	public String getBundleVersion() {
		// This fallback is returned only when the package lookup throws NameNotFoundException.
		String ret = "0.0.1";

		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			ret = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("CustomPlayerActivity", e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * SIMが使える場合はSIMの情報、使えない場合はMACアドレスとandroid_idから識別子を作る
	 */
	public String getBackupId() {
		// When the SIM is ready, the result is the SIM serial followed by the subscriber ID;
		// otherwise it is the Wi-Fi MAC address followed by the Android ID. String concatenation
		// writes a null part as the text "null".
		String ret = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ( tm.getSimState() == TelephonyManager.SIM_STATE_READY ) {
			ret = tm.getSimSerialNumber() + tm.getSubscriberId();
		} else {
			WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			ret = wi.getMacAddress() + getAndroidId();
		}
		return ret;
	}

	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 日本時間の日時文字列を端末に合わせたものに変換する
	 */
	@SuppressLint("SimpleDateFormat")
	public String getLocaleDateTime(String strDate) {
		// Parses the input as Tokyo time and formats it in the device's default zone with the same
		// pattern. On a device set to UTC, a time of 12:00:00 becomes 03:00:00.
		TimeZone srcTimeZone = TimeZone.getTimeZone("Asia/Tokyo");
		TimeZone dstTimeZone = TimeZone.getDefault();

		SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		srcFormat.setTimeZone(srcTimeZone);

		SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dstFormat.setTimeZone(dstTimeZone);

		try {
			Date date = srcFormat.parse(strDate);
			strDate = dstFormat.format(date);
		} catch (ParseException e) {
			Log.d("CustomPlayerActivity", e.getMessage());
		}
		// If parsing fails, the input string is returned unchanged.
		return strDate;
	}

	/**
	 * 日時文字列をJSTに変換する
	 */
	@SuppressLint("SimpleDateFormat")
	public String getJstDateTime(String strDate) {
		// This is the reverse of getLocaleDateTime: it parses in the device zone and formats in
		// Tokyo time. A UTC device's 03:00:00 becomes 12:00:00.
		TimeZone srcTimeZone = TimeZone.getDefault();
		TimeZone dstTimeZone = TimeZone.getTimeZone("Asia/Tokyo");

		SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		srcFormat.setTimeZone(srcTimeZone);

		SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dstFormat.setTimeZone(dstTimeZone);

		try {
			Date date = srcFormat.parse(strDate);
			strDate = dstFormat.format(date);
		} catch (ParseException e) {
			Log.d("CustomPlayerActivity", e.getMessage());
		}
		return strDate;
	}

	public String getLocaleDateTimeFormat(String strDate) {
		String ret = strDate;
		try {
			// The input must match the default-locale medium date-time style of
			// java.text.DateFormat. The output is the device user's date format and time format
			// joined by a space. On ParseException the input is returned as given.
			Date date = DateFormat.getDateTimeInstance().parse(strDate);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
			ret = dateFormat.format(date);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
			ret = ret.concat(" ");
			ret = ret.concat(timeFormat.format(date));
		} catch (ParseException e) {
			Log.d("CustomPlayerActivity", e.getMessage());
		}
		return ret;
	}

	/** ロケール情報を言語_国コードにして返す */
	public String getLocaleCode() {
		Locale locale = Locale.getDefault();
		// For example, Japanese in Japan gives "ja_JP", and a locale with no country gives "ja_".
		return (locale.getLanguage() + "_" + locale.getCountry());
	}

	/** 言語を返す */
	public String getLanguageCode() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

}
