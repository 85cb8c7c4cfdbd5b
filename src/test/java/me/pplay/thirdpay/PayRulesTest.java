/*
 * Checks when code 3 of platEx, the pay request, is refused, and how back-key popups on the pay
 * page and result screen end a pay. Refusals show in two places: the callback results list, as
 * code:result strings, and host.messages entries starting with REFUSED. One test makes the app a
 * cached background process through the shadow ActivityManager. It then makes the app foreground
 * again before the accepted request.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
	/**
	 * Start of the message sent for a refused pay, with pay_status=0.
	 */
	static final String REFUSED = "1000:msg_code=100&pay_status=0&";

	/**
	 * Builds the map that code 3 takes: a merchant id and the shared order string.
	 */
	static HashMap<String, Object> order() {
		HashMap<String, Object> order = new HashMap<String, Object>();
		order.put("merchantid", Integer.valueOf(1));
		order.put("orderinfo", PayFlowTest.ORDER);
		return order;
	}

	@Test
	public void code3RefusesWithoutBundleContextOrOrderInBackgroundAndWhileBusy() throws Exception {
		Host host = new Host();
		host.startUp();
		assertNull(host.service.platEx(null, 3, host.app, order(), host.callback));
		assertNull(host.service.platEx(host.bundle, 3, null, order(), host.callback));
		Bundle other = new Bundle("other.bundle", MainActivity.class.getName(), "1.0", null);
		assertNull(host.service.platEx(other, 3, host.app, order(), host.callback));
		// The three calls above leave only two -4 results in the callback list, and no activity is
		// started.
		assertEquals(List.of("3:-4", "3:-4"), host.results);
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// A null order map is refused with -4 as well.
		host.service.platEx(host.bundle, 3, host.app, null, host.callback);
		assertEquals("3:-4", host.results.get(2));

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				host.app.getPackageName(), 1, null);
		ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(List.of(process));
		// IMPORTANCE_CACHED makes the app count as background, giving -5; it is set back to
		// foreground before the next request.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		host.service.platEx(host.bundle, 3, host.app, order(), host.callback);
		assertEquals("3:-5", host.results.get(3));
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

		host.service.platEx(host.bundle, 3, host.app, order(), host.callback);
		assertTrue(shadowOf(host.app).getNextStartedActivity().getComponent().getClassName().endsWith("MainActivity"));
		// A refused second request leaves the running pay its own callback.
		host.service.platEx(host.bundle, 3, host.app, order(), (code, result) -> host.results.add("second " + code + ":" + result));
		// The refused request gets -9 on its own callback, while the static payCallBack still
		// holds the first callback.
		assertEquals("second 3:-9", host.results.get(4));
		assertSame(host.callback, PluginServiceImpl.payCallBack);
		Host.idle();
		// After idling, the three messages are all refusals, and the paying flag is false again.
		assertEquals(3, host.messages.size());
		for (String message : host.messages) {
			assertTrue(message, message.startsWith(REFUSED));
		}
		assertFalse(PluginServiceImpl.paying);
	}

	/**
	 * Presses back on a screen and returns the popup it raises, after checking the popup's
	 * question text.
	 */
	static Dialog unfinishedPopup(Activity screen) {
		Host.backKey(screen);
		Dialog popup = Host.popup();
		assertEquals("The payment is not finished. Continue paying?", ((TextView) popup.findViewById(R.id.tv_msg)).getText().toString());
		return popup;
	}

	@Test
	public void resultScreenBackKeyAsksAndOnlyCancelReportsMinus3() throws Exception {
		Host host = new Host();
		Activity result = Host.tap(host.pay(PayFlowTest.ORDER), "web");
		// OK keeps the result screen open and sends no message.
		unfinishedPopup(result).findViewById(R.id.bt_ok).performClick();
		Host.idle();
		assertFalse(result.isFinishing());
		assertTrue(host.messages.isEmpty());

		// Cancel sends pay_status=-3, finishes the screen and notifies the server with paystatus E
		// and ordercancel Y.
		unfinishedPopup(result).findViewById(R.id.bt_cancel).performClick();
		assertTrue(Host.waitUntil(() -> !host.messages.isEmpty()));
		assertTrue(host.messages.get(0), host.messages.get(0).startsWith("1000:msg_code=100&pay_status=-3&"));
		assertTrue(result.isFinishing());
		Map<String, String> notify = Host.server.notifies.get(Host.server.notifies.size() - 1);
		assertEquals("E", notify.get("paystatus"));
		assertEquals("Y", notify.get("ordercancel"));
	}

	@Test
	public void payPageBackKeyAsksAndCancelReportsMinus3() throws Exception {
		Host host = new Host();
		MainActivity page = host.pay(PayFlowTest.ORDER);
		// Waits until the web view has loaded a URL before pressing back.
		assertTrue(Host.waitUntil(() -> shadowOf(Host.webView(page)).getLastLoadedUrl() != null));
		unfinishedPopup(page).findViewById(R.id.bt_cancel).performClick();
		assertTrue(Host.waitUntil(() -> !host.messages.isEmpty()));
		assertTrue(host.messages.get(0), host.messages.get(0).startsWith("1000:msg_code=100&pay_status=-3&"));
		assertTrue(page.isFinishing());
	}
}
