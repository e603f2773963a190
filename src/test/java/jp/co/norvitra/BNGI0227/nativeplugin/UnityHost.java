package jp.co.norvitra.BNGI0227.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does Unity's part and the device's, no more. It binds the stand-in billing service
 * (selling the products of products.txt beside the calls file) for Play's intent, starts
 * CustomPlayerActivity as Unity's launcher does, then calls its public methods on sInstance by
 * name as the game's C# scripts do: one line of the calls file each, the method name and its
 * arguments tab-separated (int parsed, String[] comma-separated). After each call the main looper
 * runs what the call posted, and a purchase screen that was started is closed as an unpaid user
 * does (RESULT_CANCELED).
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/** Registers a stand-in Play billing service that sells these products. */
	static StandInStore startDevice(List<String> products) {
		Application app = RuntimeEnvironment.getApplication();
		StandInStore store = new StandInStore(app, products);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	@Test
	public void run() throws Exception {
		File calls = new File(System.getProperty("calls", "example/calls.txt"));
		startDevice(Files.readAllLines(new File(calls.getAbsoluteFile().getParentFile(), "products.txt").toPath()));
		Robolectric.buildActivity(CustomPlayerActivity.class).setup();
		ShadowActivity device = shadowOf(CustomPlayerActivity.sInstance);
		Object answered = null;
		for (String line : Files.readAllLines(calls.toPath())) {
			if (line.isEmpty()) {
				continue;
			}
			String[] parts = line.split("\t", -1);
			Object[] args = new Object[parts.length - 1];
			Method method = null;
			for (Method m : CustomPlayerActivity.class.getMethods()) {
				if (m.getName().equals(parts[0]) && m.getParameterCount() == args.length) {
					method = m;
				}
			}
			Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < args.length; ++i) {
				args[i] = (types[i] == int.class) ? Integer.valueOf(parts[i + 1])
						: (types[i] == String[].class) ? parts[i + 1].split(",") : parts[i + 1];
			}
			Object ret = method.invoke(CustomPlayerActivity.sInstance, args);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentSenderRequest screen = device.getLastIntentSenderRequest();
			if (screen != null && screen != answered) {
				answered = screen;
				device.callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
			}
			System.out.println(parts[0] + Arrays.toString(Arrays.copyOfRange(parts, 1, parts.length))
					+ (method.getReturnType() == void.class ? "" : " -> " + ret));
		}
	}
}
