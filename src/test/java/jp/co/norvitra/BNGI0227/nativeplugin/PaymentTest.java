/*
 * Exercises the payment methods of CustomPlayerActivity and UnityGooglePlayPaymment against
 * StandInStore, a billing service the tests bind with two products' details. Its mOwned map (token
 * to {json, signature}) holds the purchases the user owns. Each test gets a fresh store and
 * activity and initializes payment with the public half of a key pair made once per class. It then
 * idles the main looper so that the bind callback finishes setup. Purchases are signed here with
 * SHA1withRSA, the scheme IabHelper verifies, using either the app's private key or the other
 * pair's. This covers both the verified and the rejected paths, and results are read back through
 * getRequest, getResponseCode and the other getters.
 */
package jp.co.norvitra.BNGI0227.nativeplugin;

import static jp.co.norvitra.BNGI0227.nativeplugin.ConstsVariables.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

/** In-app purchases through CustomPlayerActivity, with the stand-in billing service bound. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * Product details in the form getSkuDetails returns. Their micros give "120" for this product
	 * and "0.99" for the next one.
	 */
	private static final String COIN = "{\"productId\":\"coin_120\",\"type\":\"inapp\",\"price\":\"¥120\","
			+ "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"Coins\",\"description\":\"120 coins\"}";
	private static final String GEM = "{\"productId\":\"gem_099\",\"type\":\"inapp\",\"price\":\"$0.99\","
			+ "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"10 gems\"}";
	/**
	 * The bind action IabHelper uses; one test declares it unbindable.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** The app's key pair, and another whose signatures must not verify; made here, for the tests alone. */
	private static KeyPair sKeys;
	private static KeyPair sOtherKeys;

	private StandInStore store;
	private ActivityController<CustomPlayerActivity> controller;
	private CustomPlayerActivity activity;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Both 1024-bit pairs are generated once for the whole class rather than once per test.
		generator.initialize(1024);
		sKeys = generator.generateKeyPair();
		sOtherKeys = generator.generateKeyPair();
	}

	@Before
	public void start() {
		// Every test starts with a new store, so purchases owned in one test do not carry over.
		store = UnityHost.startDevice(Arrays.asList(COIN, GEM));
		controller = Robolectric.buildActivity(CustomPlayerActivity.class).setup();
		activity = controller.get();
		activity.initializePayment(publicKey());
		// Setup finishes only when this idle runs the service connection callback.
		idle();
	}

	private static String publicKey() {
		// An X.509-encoded public key in Base64, the form IabHelper decodes.
		return Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** {purchase JSON, signature}, as Play reports a purchase. */
	private static String[] purchase(String productId, String token, String payload, PrivateKey signer) throws Exception {
		// The JSON carries just the three fields Purchase reads.
		String json = new JSONObject().put("productId", productId).put("purchaseToken", token)
				.put("developerPayload", payload).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer);
		// Signs the UTF-8 bytes of that exact JSON string, which are the bytes verifiedPurchase
		// checks.
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		return new String[] {json, Base64.getEncoder().encodeToString(signature.sign())};
	}

	/** Makes the stand-in paid: the user owns this purchase. */
	private String[] own(String productId, String token, PrivateKey signer) throws Exception {
		String[] owned = purchase(productId, token, "", signer);
		// Keyed by token; consuming a token removes its entry, as
		// consumeIsReportedThroughGetRequest shows.
		store.mOwned.put(token, owned);
		return owned;
	}

	/** The purchase screen that the last buy started answers. */
	private void answer(int resultCode, Intent data) {
		// Uses the request code of the last startIntentSenderForResult, so the answer matches in
		// handleActivityResult.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	private static Intent bought(String[] purchase) {
		// RESPONSE_CODE 0 together with the data and signature extras that handleActivityResult
		// reads.
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
	}

	@Test
	public void setupFinishesOnceTheServiceIsBoundAndKeepsTheFirstKey() throws Exception {
		CustomPlayerActivity fresh = Robolectric.buildActivity(CustomPlayerActivity.class).setup().get();
		// Setup is not finished before initializePayment, nor straight after it, only once idle
		// runs the callback.
		assertFalse(fresh.isFinishedSetup());
		fresh.initializePayment(publicKey());
		assertFalse(fresh.isFinishedSetup());
		idle();
		assertTrue(fresh.isFinishedSetup());

		// A second initializePayment with the other key is ignored: a purchase signed with the
		// first key still restores.
		fresh.initializePayment(Base64.getEncoder().encodeToString(sOtherKeys.getPublic().getEncoded()));
		own("gem_099", "t1", sKeys.getPrivate());
		assertTrue(fresh.restore());
		assertEquals(1, fresh.getRestoreCount());
	}

	@Test
	public void setupFailsWhenTheServiceCannotBeBound() {
		// Makes bindService fail, so setup reports billing unavailable at once and restore fails
		// with GP_REQUEST_ERROR.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
		CustomPlayerActivity fresh = Robolectric.buildActivity(CustomPlayerActivity.class).setup().get();
		fresh.initializePayment(publicKey());
		idle();
		assertFalse(fresh.isFinishedSetup());
		assertFalse(fresh.restore());
		assertEquals(GP_REQUEST_ERROR, fresh.getRequest());
	}

	@Test
	public void unpaidBuyEndsCancelledAndAnUnsoldItemIsInvalid() {
		assertTrue(activity.buy("coin_120", "p1"));
		assertEquals(GP_REQUEST_WAIT, activity.getRequest());
		// While a purchase is open, a second buy is refused.
		assertFalse(activity.buy("gem_099", "p2"));
		// A result under request code 1 is ignored, since the state stays GP_REQUEST_WAIT; so 1 is
		// not the code buy uses.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(GP_REQUEST_WAIT, activity.getRequest());

		// A cancel answer sets GP_ERROR_CANCELLED both as the response code and as the purchase
		// state.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(GP_REQUEST_ERROR, activity.getRequest());
		assertEquals(GP_ERROR_CANCELLED, activity.getResponseCode());
		assertEquals(GP_ERROR_CANCELLED, activity.getPurchaseState());

		// buy still returns true for an item the store does not sell; the refusal shows at once as
		// GP_ERROR_INVALID_ITEM.
		assertTrue(activity.buy("no_such_item", "p3"));
		assertEquals(GP_REQUEST_ERROR, activity.getRequest());
		assertEquals(GP_ERROR_INVALID_ITEM, activity.getResponseCode());
	}

	@Test
	public void playErrorCodesMapToTheWrappersCodes() throws Exception {
		// Each pair maps Play's response code to the wrapper's code; every round buys again, so
		// the previous error does not block the next buy.
		int[][] codes = {{1, GP_ERROR_CANCELLED}, {3, GP_ERROR_NOT_ARROWED}, {4, GP_ERROR_INVALID_ITEM},
				{5, GP_ERROR_CLIENT_INVALID}, {6, GP_ERROR_UNKNOWN}};
		for (int[] code : codes) {
			activity.buy("coin_120", "p");
			answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", code[0]));
			assertEquals(GP_REQUEST_ERROR, activity.getRequest());
			assertEquals(code[1], activity.getResponseCode());
		}
		// Buying an item that is already owned goes to GP_REQUEST_RESTORE with no error.
		own("coin_120", "t1", sKeys.getPrivate());
		activity.buy("coin_120", "p");
		assertEquals(GP_REQUEST_RESTORE, activity.getRequest());
		assertEquals(GP_ERROR_NONE, activity.getResponseCode());
	}

	@Test
	public void verifiedPurchaseCompletesAndOnlyTheBuysPayloadIsAccepted() throws Exception {
		String[] paid = purchase("coin_120", "t1", "p1", sKeys.getPrivate());
		// The buy's payload "p1" matches the purchase's developerPayload, so the purchase
		// completes.
		activity.buy("coin_120", "p1");
		answer(Activity.RESULT_OK, bought(paid));
		assertEquals(GP_REQUEST_COMPLEATE, activity.getRequest());
		assertEquals(GP_ERROR_NONE, activity.getResponseCode());

		// The same purchase returned to a buy with payload "p2" is rejected as
		// GP_ERROR_RECEIPT_INVALID, yet its JSON and signature are still what getReceipt and
		// getSignedData return.
		activity.buy("coin_120", "p2");
		answer(Activity.RESULT_OK, bought(paid));
		assertEquals(GP_REQUEST_ERROR, activity.getRequest());
		assertEquals(GP_ERROR_RECEIPT_INVALID, activity.getResponseCode());
		assertEquals(paid[0], activity.getReceipt());
		assertEquals(paid[1], activity.getSignedData());
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsNotBought() throws Exception {
		activity.buy("coin_120", "p1");
		// Signed with the other pair's key, the purchase fails verification, which shows as
		// GP_ERROR_UNKNOWN and leaves the receipt "".
		answer(Activity.RESULT_OK, bought(purchase("coin_120", "t1", "p1", sOtherKeys.getPrivate())));
		assertEquals(GP_REQUEST_ERROR, activity.getRequest());
		assertEquals(GP_ERROR_UNKNOWN, activity.getResponseCode());
		assertEquals("", activity.getReceipt());
	}

	@Test
	public void restoreListsTheOwnedVerifiedPurchases() throws Exception {
		assertTrue(activity.restore());
		// With nothing owned, restore still succeeds, with count 0, and an out-of-range index
		// gives "".
		assertEquals(0, activity.getRestoreCount());
		assertEquals("", activity.getRestoreProductId(0));

		own("gem_099", "t1", sKeys.getPrivate());
		// Only the purchase signed with the app's key counts, so two owned items restore as one.
		own("coin_120", "t2", sOtherKeys.getPrivate());
		assertTrue(activity.restore());
		assertEquals(GP_REQUEST_RESTORE, activity.getRequest());
		assertEquals(1, activity.getRestoreCount());
		assertEquals("gem_099", activity.getRestoreProductId(0));
	}

	@Test
	public void receiptIsTheLastOwnedPurchase() throws Exception {
		assertEquals("", activity.getReceipt());
		own("gem_099", "t1", sKeys.getPrivate());
		// The second purchase owned is the one returned, since getReceiptData takes the last
		// verified purchase in the list.
		String[] last = own("coin_120", "t2", sKeys.getPrivate());
		assertEquals(last[0], activity.getReceipt());
		assertEquals(last[1], activity.getSignedData());
	}

	@Test
	public void productDetailsGiveValueCurrencyTitleAndDescription() {
		// Requesting a known and an unknown id together still completes; the unknown id reads "0"
		// for its value and "" for its title.
		activity.createPriceList(new String[] {"coin_120", "no_such_item"});
		assertEquals(GP_REQUEST_COMPLEATE, activity.getRequest());
		assertEquals("120", activity.getValue("coin_120"));
		assertEquals("JPY", activity.getCurrencyCode("coin_120"));
		assertEquals("Coins", activity.getProductTitle("coin_120"));
		assertEquals("120 coins", activity.getProductDesc("coin_120"));
		assertEquals("0", activity.getValue("no_such_item"));
		assertEquals("", activity.getProductTitle("no_such_item"));

		activity.createProductDetails(new String[] {"gem_099"});
		// The separate details path gives 990000 micros as "0.99".
		assertEquals("0.99", activity.getValue("gem_099"));
	}

	@Test
	public void asyncProductDetailsWaitForTheUiThread() throws Exception {
		// Unity calls from its own thread, so the work is posted to the UI thread.
		Thread unity = new Thread(() -> activity.createProductDetailsAsync(new String[] {"gem_099"}));
		unity.start();
		// The call has returned once the thread is joined, yet nothing happens until idle runs the
		// posted work.
		unity.join();
		assertEquals(GP_REQUEST_WAIT, activity.getRequest());
		idle();
		assertEquals(GP_REQUEST_COMPLEATE, activity.getRequest());
		assertEquals("USD", activity.getCurrencyCode("gem_099"));
	}

	@Test
	public void productCompletesUnlessARequestWaits() {
		// product completes at once and returns true, but returns false while a buy is waiting.
		assertTrue(activity.product(new String[] {"coin_120"}, 1));
		assertEquals(GP_REQUEST_COMPLEATE, activity.getRequest());
		activity.buy("coin_120", "p1");
		assertFalse(activity.product(new String[] {"coin_120"}, 1));
	}

	@Test
	public void consumeIsReportedThroughGetRequest() throws Exception {
		own("coin_120", "t1", sKeys.getPrivate());
		own("gem_099", "t2", sKeys.getPrivate());
		// Two purchases are owned, so consumption is not finished and isFinishedConsume gives -1.
		assertEquals(-1, activity.isFinishedConsume());
		activity.buy("no_such_item", "p");
		// consumeAll runs after a failed buy and still completes, emptying the store's owned map.
		activity.consumeAll();
		assertEquals(GP_REQUEST_COMPLEATE, activity.getRequest());
		assertEquals(0, activity.isFinishedConsume());
		assertTrue(store.mOwned.isEmpty());

		UnityGooglePlayPaymment paymment = new UnityGooglePlayPaymment(activity, publicKey());
		// The second wrapper binds on its own, so it also needs an idle before its setup finishes.
		idle();
		own("coin_120", "t3", sKeys.getPrivate());
		paymment.consume("t3");
		assertEquals(GP_REQUEST_COMPLEATE, paymment.getRequest());
		// Once the token has been consumed the store no longer owns it, so a second consume fails
		// with GP_ERROR_UNKNOWN.
		paymment.consume("t3");
		assertEquals(GP_REQUEST_ERROR, paymment.getRequest());
		assertEquals(GP_ERROR_UNKNOWN, paymment.getResponseCode());
	}

	@Test
	public void destroyUnbindsTheService() {
		// Setup leaves one bound connection, and destroying the activity leaves none.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
