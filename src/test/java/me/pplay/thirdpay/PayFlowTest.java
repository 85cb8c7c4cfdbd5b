/*
 * Runs complete pay flows through Host, once with the web page and once with Google Play billing.
 * Each flow checks the result screen first while the payment is unpaid, then again after Continue
 * reopens the pay page with the payment marked paid. The @After hook resets the paid flag, since
 * Host.server is static and outlives each test. The final result message reaches host.messages
 * only after the done button on the success screen is clicked.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	/**
	 * Order query shared with the other pay tests; its reserved, currency and userid values come
	 * back in the result message.
	 */
	static final String ORDER = "price=600&channelid=1&productid=7&currency=CNY&userid=player1&reserved=r1";

	@After
	public void unpaid() {
		Host.server.setPaid(false);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Continue on a failed result reopens the pay page. */
	static MainActivity continueOn(Activity result) throws Exception {
		// On a failed result the done button reads Continue; clicking it starts MainActivity
		// again, which Host opens from the recorded intent.
		assertEquals("Continue", text(result, R.id.bt_done));
		result.findViewById(R.id.bt_done).performClick();
		return (MainActivity) Host.open(shadowOf(result).getNextStartedActivity());
	}

	@Test
	public void webPayFailsUnpaidAndReportsTheAmountOncePaid() throws Exception {
		Host host = new Host();
		// An empty value and an empty segment are taken as they stand.
		Activity result = Host.tap(host.pay(ORDER + "&&notifyurl="), "web");
		assertEquals("Payment failed.", text(result, R.id.tv_res));
		assertEquals("unpaid", text(result, R.id.tv_err));

		// The server is marked paid before Continue, so the reopened web pay is reported as paid.
		Host.server.setPaid(true);
		Activity paid = Host.tap(continueOn(result), "web");
		assertEquals("Payment successful: CNY 14.0", text(paid, R.id.tv_res));
		assertTrue(host.messages.isEmpty());
		paid.findViewById(R.id.bt_done).performClick();
		assertTrue(Host.waitUntil(() -> !host.messages.isEmpty()));
		assertEquals(List.of("1000:msg_code=100&pay_status=1&pay_price=14.0&error_code=0&reserved=r1&currency=CNY&userid=player1"),
				host.messages);
		assertTrue(paid.isFinishing());
	}

	@Test
	public void googlePlayPayFailsUnpaidAndOncePaidIsNotifiedAndConvertedWithTheRate() throws Exception {
		Host host = new Host();
		// Counting the notifications first lets this test find its own failure and success
		// notifications at notified and notified + 1.
		int notified = Host.server.notifies.size();
		Activity result = Host.tap(host.pay(ORDER), "google");
		assertEquals("Payment failed.", text(result, R.id.tv_res));
		Map<String, String> failed = Host.server.notifies.get(notified);
		assertEquals("F", failed.get("paystatus"));
		assertEquals("gold100", failed.get("googleproductid"));

		// In this flow the billing side, not the server, is marked paid.
		host.billing.setPaid(true);
		Activity paid = Host.tap(continueOn(result), "google");
		Map<String, String> notify = Host.server.notifies.get(notified + 1);
		assertEquals("O", notify.get("paystatus"));
		assertEquals("10", notify.get("paytype"));
		// The notification and the screen show 2.0 USD, while the result message still reports
		// 14.0 CNY from the order.
		assertEquals("2.0", notify.get("payamount"));
		assertEquals("USD", notify.get("paycurrency"));
		assertEquals("Payment successful: USD 2.0", text(paid, R.id.tv_res));
		paid.findViewById(R.id.bt_done).performClick();
		assertTrue(Host.waitUntil(() -> !host.messages.isEmpty()));
		assertEquals(List.of("1000:msg_code=100&pay_status=1&pay_price=14.0&error_code=0&reserved=r1&currency=CNY&userid=player1"),
				host.messages);
	}
}
