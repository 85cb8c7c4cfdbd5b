/*
 * Prepares a device for each test and starts the plug-in bundle: mounted storage holding the pay
 * server's settings, a SIM with an IMSI and a device id, and a billing service bound to Play's
 * billing intent. The constructor also sends code 2 with a main-looper handler that records each
 * message as what:obj in messages, while the callback records code:result pairs in results. pay
 * runs startUp (code 1) before code 3. tap, popup and waitUntil turn the main looper so that
 * posted work runs, giving screens and answers time to appear.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pplay.thirdpayplugin.service.PluginCallBack;
import me.pplay.thirdpayplugin.service.PluginService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.BillingServiceStandIn;
import standin.PayServer;

/** The host's part in tests: the device, the stand-ins, the loaded bundle and what the host gets. */
final class Host {
	/** One server a JVM: the plug-in reads its settings once. */
	static PayServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final BillingServiceStandIn billing = new BillingServiceStandIn(app);
	final PluginService service;
	final Bundle bundle;
	/**
	 * Each entry is "what:obj" from the handler passed with code 2.
	 */
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each entry is "code:result" from the plug-in's callback.
	 */
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	final PluginCallBack callback = new PluginCallBack() {
		@Override
		public void result(int code, int result) {
			results.add(code + ":" + result);
		}
	};

	Host() throws Exception {
		// A single server is shared across instances, so the settings the plug-in read the first
		// time keep matching the running server.
		if (server == null) {
			server = new PayServer();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.writeConfig(Environment.getExternalStorageDirectory());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
		BundleContext framework = new BundleContext(app);
		new PluginBundle().start(framework);
		service = (PluginService) framework.getService(PluginService.class.getName());
		// The bundle names MainActivity as its activity and carries the host app's own package
		// info.
		bundle = new Bundle("me.pplay.thirdpay", MainActivity.class.getName(), "1.0",
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
		service.platEx(bundle, 2, app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + ":" + msg.obj);
			}
		}, callback);
	}

	android.net.NetworkInfo network() {
		return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/** Code 1, waiting until the device chain has run. */
	void startUp() {
		service.platEx(bundle, 1, app, null, callback);
		// Start-up counts as done once the server has its first report. waitUntil gives up after
		// its limit without failing, so a caller may carry on before any report arrives.
		waitUntil(() -> !server.reports.isEmpty());
	}

	/** Code 3 with an order; returns the pay page that the plug-in opens. */
	MainActivity pay(String orderinfo) throws Exception {
		startUp();
		HashMap<String, Object> order = new HashMap<String, Object>();
		order.put("merchantid", Integer.valueOf(1));
		order.put("orderinfo", orderinfo);
		// The plug-in answers code 3 by starting an activity, which is taken from the
		// application's started intents and opened.
		service.platEx(bundle, 3, app, order, callback);
		return (MainActivity) open(shadowOf(app).getNextStartedActivity());
	}

	static WebView webView(MainActivity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	/** Fetches the loaded pay page and taps its link as a user would; returns the next screen. */
	static Activity tap(MainActivity page, String link) throws Exception {
		WebView web = webView(page);
		// Fails the test if no page has loaded within waitUntil's limit.
		assertTrue(waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		String html = new Scanner(in, "utf-8").useDelimiter("\\A").next();
		in.close();
		// link is the anchor id on the pay page, such as web or google. Group 1 is its href, which
		// is handed to the WebViewClient as if the user had tapped it.
		Matcher m = Pattern.compile("<a id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
		idle();
		// Google Play's purchase screen answers with its intent's own extras.
		ShadowActivity.IntentSenderRequest buy = shadowOf(page).getLastIntentSenderRequest();
		if (buy != null) {
			// send starts the intent that the PendingIntent holds. That started intent is taken
			// and returned as the purchase result, so the answer carries the buy intent's own
			// extras.
			buy.send();
			Intent screen = shadowOf(page).getNextStartedActivity();
			// Cleared so that the next started activity seen afterwards is the plug-in's own next
			// screen, not Play's.
			shadowOf(page).clearNextStartedActivities();
			shadowOf(page).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, screen);
		}
		// Waits for the plug-in to start its next screen, such as the result screen, before
		// opening it.
		waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		return open(shadowOf(page).getNextStartedActivity());
	}

	static void backKey(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static Dialog popup() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, so the screen's views exist when it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The short sleep gives worker threads time to post their answers before the next
			// turn.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static boolean waitUntil(BooleanSupplier done) {
		// Up to 500 turns of about 20 ms each, so roughly ten seconds, then a final check decides
		// the return value.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
		}
		return done.getAsBoolean();
	}
}
