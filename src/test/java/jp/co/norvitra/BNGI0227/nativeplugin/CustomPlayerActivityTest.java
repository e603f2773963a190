/*
 * Runs CustomPlayerActivity under Robolectric and checks its jobs outside payment: the hidden web
 * view, hiding navigation, alerts, cookies, package checks, device ids, date conversion, locale
 * codes and finishing. Each test starts a fresh activity through the controller. Work the activity
 * posts to the UI thread runs only when idle() drains the main looper, so tests call it before
 * they assert on that work.
 */
package jp.co.norvitra.BNGI0227.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The activity's own jobs, on CustomPlayerActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class CustomPlayerActivityTest {

	/**
	 * Compared as a whole value, so the decor view must carry exactly these two flags and no
	 * others.
	 */
	private static final int HIDDEN_NAVIGATION = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private ActivityController<CustomPlayerActivity> controller;
	private CustomPlayerActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(CustomPlayerActivity.class).setup();
		// The activity's static sInstance is read here, and the first test checks that it is the
		// controller's activity.
		activity = CustomPlayerActivity.sInstance;
	}

	private WebView webView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Depends on the layout: the last child of the content frame is a FrameLayout whose first
		// child is the web view, so adding or moving views breaks this helper.
		return (WebView) ((FrameLayout) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	private static void idle() {
		// Robolectric's main looper is paused, so posted runnables run only when it idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startAddsHiddenWebViewAndHidesNavigation() {
		assertSame(controller.get(), activity);
		WebSettings settings = webView().getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertFalse(settings.supportZoom());
		assertEquals("Android", settings.getUserAgentString());
		// The top margin the web view gets at start, before inlineWebViewShow changes it.
		assertEquals(85, ((FrameLayout.LayoutParams) webView().getLayoutParams()).topMargin);
		assertEquals(View.GONE, webView().getVisibility());
		View decor = activity.getWindow().getDecorView();
		assertEquals(HIDDEN_NAVIGATION, decor.getSystemUiVisibility());
		// Flags are cleared by hand, and regaining window focus must set them again.
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(true);
		assertEquals(HIDDEN_NAVIGATION, decor.getSystemUiVisibility());
	}

	@Test
	public void alertShowsTitleMessageAndOk() {
		// The message is the first argument and the title the second.
		activity.alert("Saved.", "Notice");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Saved.", shadowOf(dialog).getMessage());
		// The alert has a single neutral button.
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void inlineWebViewShowsThePageAndCloseHidesIt() {
		// The four numbers are taken as left, right, top and bottom margins, as the assertions
		// below show.
		activity.inlineWebViewShow("https://example.com/news", 1, 2, 3, 4);
		idle();
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView().getLayoutParams();
		assertEquals(1, margins.leftMargin);
		assertEquals(2, margins.rightMargin);
		assertEquals(3, margins.topMargin);
		assertEquals(4, margins.bottomMargin);
		assertEquals("https://example.com/news", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView().getVisibility());

		// Closing loads a blank page and hides the view instead of removing it, so webView() still
		// finds the view afterwards.
		activity.closeWebView();
		idle();
		assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.GONE, webView().getVisibility());
	}

	@Test
	public void getCookieReadsTheNamedCookieOrNull() {
		CookieManager.getInstance().setCookie("https://example.com", "sid=abc");
		CookieManager.getInstance().setCookie("https://example.com", "lang=ja");
		// Only the named entry is picked from the host's cookies; another host gives null, and an
		// empty value gives "" rather than null.
		assertEquals("ja", activity.getCookie("https://example.com", "lang"));
		assertNull(activity.getCookie("https://example.org", "lang"));
		CookieManager.getInstance().setCookie("https://example.net", "flag=");
		assertEquals("", activity.getCookie("https://example.net", "flag"));
	}

	@Test
	public void installedPackagesAreFoundThroughThePackageManager() {
		// isInstalled is true when any listed package exists.
		assertFalse(activity.isInstalled(new String[] {"com.example.none"}));
		PackageInfo su = new PackageInfo();
		su.packageName = "com.noshufou.android.su";
		su.applicationInfo = new ApplicationInfo();
		su.applicationInfo.packageName = su.packageName;
		shadowOf(activity.getPackageManager()).installPackage(su);
		assertTrue(activity.isInstalled(new String[] {"com.example.none", su.packageName}));
		// The package installed above is enough to make isRoot true.
		assertTrue(activity.isRoot());
	}

	@Test
	public void bundleVersionIsTheManifestsVersionName() {
		assertEquals("jp.co.norvitra.BNGI0227.nativeplugin", activity.getPackageName());
		// The package name and version name come from the test manifest.
		assertEquals("1.0.0", activity.getBundleVersion());
	}

	@Test
	public void deviceIdsComeFromTheSimWhenReadyElseFromWifi() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
		assertEquals("a1d", activity.getAndroidId());
		ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
		sim.setSimState(TelephonyManager.SIM_STATE_READY);
		sim.setSimSerialNumber("8981");
		sim.setSubscriberId("4401");
		// With the SIM ready, the id is the serial followed by the subscriber id: "8981" + "4401"
		// gives "89814401".
		assertEquals("89814401", activity.getBackupId());

		sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// With the SIM absent, the id is the Wi-Fi MAC followed by the Android id:
		// "02:00:00:00:00:01" + "a1d".
		assertEquals("02:00:00:00:00:01a1d", activity.getBackupId());
		assertEquals(35, activity.getSdkVersion());
		assertEquals(Build.MODEL, activity.getDeviceModel());
	}

	@Test
	public void datesConvertBetweenTokyoAndTheDeviceZone() {
		TimeZone saved = TimeZone.getDefault();
		// The default zone is pinned to UTC and restored in finally, so later tests keep the
		// original zone. Tokyo runs nine hours ahead, so 09:00 there converts to 00:00 here, and
		// back again.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2026-12-17 00:00:00", activity.getLocaleDateTime("2026-12-17 09:00:00"));
			assertEquals("2026-12-17 09:00:00", activity.getJstDateTime("2026-12-17 00:00:00"));
			// Text that does not parse as a date is returned unchanged in both directions.
			assertEquals("tomorrow", activity.getLocaleDateTime("tomorrow"));
			assertEquals("tomorrow", activity.getJstDateTime("tomorrow"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void localeDateTimeFormatUsesTheDeviceFormats() {
		String defaultStyle = DateFormat.getDateTimeInstance().format(new Date(1797500000000L));
		// A string in the JVM's default date-time style is rewritten as a short numeric date
		// followed by the device's own time format.
		assertEquals("12/17/26 " + android.text.format.DateFormat.getTimeFormat(activity).format(new Date(1797500000000L)),
				activity.getLocaleDateTimeFormat(defaultStyle));
		// Text in any other form passes through unchanged.
		assertEquals("2026/12/17", activity.getLocaleDateTimeFormat("2026/12/17"));
	}

	@Test
	public void localeAndLanguageCodes() {
		Locale saved = Locale.getDefault();
		// The default locale is set and restored in finally; Locale.JAPAN gives "ja_JP" and "ja".
		Locale.setDefault(Locale.JAPAN);
		try {
			assertEquals("ja_JP", activity.getLocaleCode());
			assertEquals("ja", activity.getLanguageCode());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void endApplicationFinishesTheActivity() {
		activity.endApplication();
		// endApplication finishes the activity rather than leaving it running.
		assertTrue(activity.isFinishing());
	}
}
