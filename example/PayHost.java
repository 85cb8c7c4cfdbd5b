/*
 * The example host: does the host app's part and no more. Run it with
 *   mvn -q test -Dtest=PayHost [-Dorder=..] [-Dimsi=..] [-Dlink=web|google] [-Dpress=..] [-Danswer=..]
 * Android is Robolectric here; the servers and Google Play are the stand-ins in stubs/standin.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.PayActivity;
import me.pplay.thirdpay.PluginBundle;
import me.pplay.thirdpayplugin.service.PluginCallBack;
import me.pplay.thirdpayplugin.service.PluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.BillingServiceStandIn;
import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayHost {
	/**
	 * Holds the lines the code-2 handler printed; the run waits for at least one before printing
	 * the status reports.
	 */
	private final List<String> handlerMessages = new ArrayList<String>();
	/**
	 * Holds the lines the plug-in callback printed; start-up waits for two of them.
	 */
	private final List<String> callbacks = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		// The default order is a price of 600 in CNY for product 7 on channel 1. The text goes to
		// the plug-in as the orderinfo value of the code-3 map.
		String order = System.getProperty("order", "price=600&channelid=1&productid=7&currency=CNY&userid=player1&reserved=r1&notifyurl=none&googleonly=0");
		String link = System.getProperty("link", "web");
		String press = System.getProperty("press", "backkey");
		String answer = System.getProperty("answer", "cancel");
		Application app = RuntimeEnvironment.getApplication();

		// The device, as a phone would be: a SIM, storage, a mobile network, Play's billing service.
		PayServer server = new PayServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.writeConfig(Environment.getExternalStorageDirectory());
		server.offerPackage("me.pplay.thirdpay", 2, "a newer package".getBytes());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId(System.getProperty("imsi", "460001234567890"));
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()).setExtraInfo("cmnet");
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn(app));

		// The framework loads the bundle; the host takes its service.
		BundleContext framework = new BundleContext(app);
		// Starting the bundle registers PluginService with the framework under its class name,
		// which is how the next line finds it.
		PluginBundle plugin = new PluginBundle();
		plugin.start(framework);
		PluginService service = (PluginService) framework.getService(PluginService.class.getName());
		Bundle bundle = new Bundle("me.pplay.thirdpay", "me.pplay.thirdpay.MainActivity", "1.0",
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
		PluginCallBack callback = new PluginCallBack() {
			@Override
			public void result(int code, int result) {
				say(callbacks, "callback: code " + code + ", result " + result);
			}
		};
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				say(handlerMessages, "handler: what " + msg.what + ", " + msg.obj);
			}
		};

		// Code 2 hands over the handler whose messages are printed. Code 1 then starts the device
		// chain, which sends a report and an update check to the server.
		service.platEx(bundle, 2, app, handler, callback);
		service.platEx(bundle, 1, app, null, callback);
		waitFor(server.reports, 1);
		waitFor(server.updateChecks, 1);
		// Waits for two callback results. Each wait gives up after 200 turns of about 50 ms,
		// roughly ten seconds.
		waitFor(callbacks, 2);
		System.out.println("start-up report: " + server.reports.get(0));
		System.out.println("update check: " + server.updateChecks.get(0));
		// Prints what platEx returns for codes 5 and 6, which take no extra argument.
		System.out.println("code 5: " + service.platEx(bundle, 5, app, null, callback));
		System.out.println("code 6: " + service.platEx(bundle, 6, app, null, callback));

		HashMap<String, Object> pay = new HashMap<String, Object>();
		pay.put("merchantid", Integer.valueOf(1));
		pay.put("orderinfo", order);
		// The order map needs merchantid as an Integer and orderinfo as text. The plug-in answers
		// by starting an activity.
		service.platEx(bundle, 3, app, pay, callback);
		// open returns null when nothing was started, and then both screen branches below are
		// skipped.
		Activity screen = open(shadowOf(app).getNextStartedActivity());

		if (screen instanceof MainActivity) {
			WebView web = (WebView) screen.findViewById(me.pplay.thirdpay.R.id.webview);
			// The wait dialog shows until the pay server answers: wait for the page or the retry / cancel popup.
			for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null && !popupShowing(); i++) {
				idle();
			}
			String page = shadowOf(web).getLastLoadedUrl();
			// No page after the wait means the popup showed (or time ran out), so the popup gets
			// the chosen answer.
			if (page == null) {
				answerPopup(answer);
			} else {
				System.out.println("pay page: " + page);
				String html = fetch(page);
				// Group 1 is the link's href and group 2 its visible text; the link id comes from
				// -Dlink.
				Matcher m = Pattern.compile("<a id=\"" + link + "\" href=\"([^\"]+)\">([^<]*)</a>").matcher(html);
				if (!m.find()) {
					throw new IllegalArgumentException("the pay page has no link " + link + ": " + html);
				}
				System.out.println("tap: " + m.group(2));
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
				idle();
				playPurchaseScreen(screen);
				// The screen the plug-in starts after the purchase, typically the result screen,
				// replaces the pay page.
				screen = open(shadowOf(screen).getNextStartedActivity());
			}
		}
		if (screen instanceof PayActivity) {
			System.out.println("result screen: " + texts(screen.getWindow().getDecorView()));
			// "backkey" presses Back and then answers the popup that follows. "back" clicks
			// bt_back, and any other value clicks bt_done.
			if (press.equals("backkey")) {
				screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				answerPopup(answer);
			} else {
				int id = press.equals("back") ? me.pplay.thirdpay.R.id.bt_back : me.pplay.thirdpay.R.id.bt_done;
				screen.findViewById(id).performClick();
				idle();
				// A started intent here means the plug-in reopened the pay page, whose address it
				// passes in the "url" extra.
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null) {
					System.out.println("pay page reopened: " + next.getStringExtra("url"));
				}
			}
		}
		waitFor(handlerMessages, 1);
		System.out.println("status reports: " + server.notifies);
		// The server is stopped before the bundle, once all the status reports have been printed.
		server.stop();

		// The framework stops the bundle, which takes its service out.
		plugin.stop(framework);
		System.out.println("bundle stopped: PluginService = " + framework.getService(PluginService.class.getName()));
	}

	/** Whether the plug-in's popup (the dialog with a message, not the wait dialog) is showing. */
	private static boolean popupShowing() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, so a popup hidden behind a newer dialog does not
		// count.
		return latest != null && latest.isShowing() && latest.findViewById(me.pplay.thirdpay.R.id.tv_msg) != null;
	}

	/** Google Play's purchase screen: answers the plug-in's buy intent with the intent's own extras. */
	private static void playPurchaseScreen(Activity screen) {
		// Null when the plug-in asked for no buy screen; then nothing is sent and no result is
		// delivered.
		ShadowActivity.IntentSenderRequest buy = shadowOf(screen).getLastIntentSenderRequest();
		if (buy != null) {
			buy.send();
			// send starts the intent the PendingIntent holds, and that same intent is handed back
			// with RESULT_OK as Play's answer.
			Intent result = shadowOf(screen).getNextStartedActivity();
			// Cleared so that the next started activity the caller reads is the plug-in's next
			// screen.
			shadowOf(screen).clearNextStartedActivities();
			shadowOf(screen).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, result);
			// Gives the plug-in up to about ten seconds to start its next screen after the
			// purchase result.
			for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
				idle();
			}
		}
	}

	/**
	 * "ok" clicks bt_ok and any other answer clicks bt_cancel. The idle before lets the popup
	 * appear, and the idle after lets the click's work run.
	 */
	private static void answerPopup(String answer) {
		idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		System.out.println("popup: " + texts(popup.getWindow().getDecorView()));
		popup.findViewById(answer.equals("ok") ? me.pplay.thirdpay.R.id.bt_ok : me.pplay.thirdpay.R.id.bt_cancel).performClick();
		idle();
	}

	/** Starts an activity that the plug-in asked for, as Android would. */
	private static Activity open(Intent intent) throws Exception {
		// A null intent gives null, so the instanceof checks in run both fail.
		if (intent == null) {
			return null;
		}
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, so findViewById works on the returned screen.
		Activity activity = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		System.out.println("screen: " + type.getSimpleName());
		return activity;
	}

	/**
	 * Hidden views, with all their children, add nothing. Each visible TextView, buttons included,
	 * adds its text in brackets, so a visible layout holding the label Paid and the button Done
	 * gives "[Paid][Done]".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The \A delimiter matches only at the start of input, so the first token is the whole
		// stream.
		String text = new Scanner(in, "utf-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	private static void say(List<String> list, String line) {
		System.out.println(line);
		list.add(line);
	}

	/**
	 * Runs every task queued on the main looper, then sleeps 50 ms so worker threads can post
	 * more.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns after 200 turns even if the list is still short, leaving the caller to find the
	 * entry missing.
	 */
	private static void waitFor(List<?> list, int size) {
		for (int i = 0; i < 200 && list.size() < size; i++) {
			idle();
		}
	}
}
