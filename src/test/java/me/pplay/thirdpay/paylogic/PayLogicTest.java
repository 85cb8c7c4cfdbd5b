/*
 * Drives PayLogic.sendMsg with hand-built OrderInfo values and reads the single message it posts
 * to a main-looper handler, with the fixed prefix and error_code part stripped by send. Rates for
 * BRL and EUR against USD are parsed before each test, so paid Google Play orders can be converted
 * into the cpCurrency. One test also shows platEx code 2 installing the handler that receives
 * these messages.
 */
package me.pplay.thirdpay.paylogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import me.pplay.thirdpay.PluginServiceImpl;
import me.pplay.thirdpayplugin.service.PluginCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayLogicTest {
	final List<String> messages = new ArrayList<String>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + ":" + msg.obj);
		}
	};
	/**
	 * PayLogic is a singleton, so the handler, rates and mPayOrder carry over between tests; each
	 * test sets its own order.
	 */
	final PayLogic payLogic = PayLogic.getInstance();

	@Before
	public void rates() throws Exception {
		PayLogic.setHandler(handler);
		// usd is the USD value of one unit and radio the units per USD: 8 BRL is 8 * 0.25 = 2 USD,
		// which is 2 * 0.5 = 1 EUR.
		payLogic.parseRate(new JSONObject("{\"rate\":[{\"currency\":\"BRL\",\"usd\":0.25,\"radio\":4},"
				+ "{\"currency\":\"EUR\",\"usd\":2,\"radio\":0.5}]}"));
	}

	void order(String currency, String cpCurrency, int payType, double amount) {
		payLogic.mPayOrder = new OrderInfo();
		payLogic.mPayOrder.currency = currency;
		payLogic.mPayOrder.cpCurrency = cpCurrency;
		payLogic.mPayOrder.payType = payType;
		payLogic.mPayOrder.amount = amount;
	}

	/**
	 * Clears earlier messages and idles the looper, so exactly one message must come from each
	 * sendMsg.
	 */
	String send(int status) {
		messages.clear();
		payLogic.sendMsg(status);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.size());
		return messages.get(0).replace("1000:msg_code=100&", "").replace("&error_code=0", "");
	}

	@Test
	public void code2SetsTheHandlerThatGetsTheResultAndANullHandlerKeepsIt() {
		final List<String> results = new ArrayList<String>();
		PluginCallBack callback = new PluginCallBack() {
			@Override
			public void result(int code, int result) {
				results.add(code + ":" + result);
			}
		};
		Bundle bundle = new Bundle("me.pplay.thirdpay", "me.pplay.thirdpay.MainActivity", "1.0", null);
		PluginServiceImpl service = new PluginServiceImpl();
		// With a handler, code 2 makes no callback; with null it reports 2:0 and keeps the earlier
		// handler, which then receives the send below.
		service.platEx(bundle, 2, RuntimeEnvironment.getApplication(), handler, callback);
		assertTrue(results.isEmpty());
		service.platEx(bundle, 2, RuntimeEnvironment.getApplication(), null, callback);
		assertEquals(List.of("2:0"), results);

		order("CNY", "CNY", 1, 6.0);
		assertEquals("pay_status=1&pay_price=6.0&currency=CNY", send(1));
	}

	@Test
	public void sendMsgMapsStatusesAndConvertsOnlyPaidGooglePlayPays() {
		order("BRL", "EUR", 10, 8.0);
		payLogic.mPayOrder.reserved = "r1";
		payLogic.mPayOrder.userId = "u1";
		// Only status 1 is converted; -3 keeps the price, and every other status shown is reported
		// as 0; reserved and userid appear because they are set.
		assertEquals("pay_status=1&pay_price=1.0&reserved=r1&currency=EUR&userid=u1", send(1));
		assertEquals("pay_status=-3&pay_price=8.0&reserved=r1&currency=EUR&userid=u1", send(-3));
		for (int status : new int[] {0, -1, -2, -4, -9}) {
			assertEquals("pay_status=0&pay_price=8.0&reserved=r1&currency=EUR&userid=u1", send(status));
		}
		// Pay type 1 is not converted, even when paid.
		order("BRL", "EUR", 1, 8.0);
		assertEquals("pay_status=1&pay_price=8.0&currency=EUR", send(1));
	}

	@Test
	public void exchangeGoesThroughTheUsdRatesAndKeepsPricesItCannotConvert() {
		order("BRL", "USD", 10, 8.0);
		assertEquals("pay_status=1&pay_price=2.0&currency=USD", send(1));
		order("EUR", "EUR", 10, 8.0);
		assertEquals("pay_status=1&pay_price=8.0&currency=EUR", send(1));
		// JPY has no rate, so the price stays 8.0, just as it does when both currencies are EUR.
		order("JPY", "EUR", 10, 8.0);
		assertEquals("pay_status=1&pay_price=8.0&currency=EUR", send(1));
	}
}
