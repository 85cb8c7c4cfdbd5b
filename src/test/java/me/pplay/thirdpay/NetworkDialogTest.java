/*
 * Drives one pay request through its network-failure popups. A local HTTP server is started on a
 * free port, and a config.ini on external storage points the plug-in's pay endpoint at that
 * server. The network is first marked unavailable to raise the offline popup, whose clickable
 * settings link is checked, and then restored. Each OK press retries the request, and nextPopup
 * waits for the dialog that replaced the one just clicked. No result message reaches the host
 * until Cancel is pressed on the last popup.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.device.Base64Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkDialogTest {
	/**
	 * Reads the text of the popup's tv_msg view; a dialog without that view makes the chained call
	 * throw.
	 */
	static String message(Dialog popup) {
		return ((TextView) popup.findViewById(R.id.tv_msg)).getText().toString();
	}

	/** The next retry / cancel popup after previous. */
	static Dialog nextPopup(Dialog previous) {
		// Polls until the current popup is no longer previous and has a tv_msg view; with previous
		// null, the first popup with a message qualifies.
		assertTrue(Host.waitUntil(() -> Host.popup() != previous && Host.popup().findViewById(R.id.tv_msg) != null));
		return Host.popup();
	}

	@Test
	public void networkErrorsAndAReplyWithoutUrlOfferRetryAndCancel() throws Exception {
		// A pay server that fails twice, then answers without a pay page url.
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system choose a free port, which getAddress reads back for the config.
		HttpServer pay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pay.createContext("/vip/", ex -> {
			// asked counts requests: requests 1 and 2 get an empty 500 reply, and request 3 gets a
			// 200 whose body is Base64 of the encrypted JSON, holding an orderid but no url.
			byte[] body = asked.incrementAndGet() < 3 ? new byte[0]
					: Base64Codec.encode(EncryptAESJni.EncryptAESNetwork("{\"orderid\":\"T9\"}".getBytes())).getBytes();
			ex.sendResponseHeaders(asked.get() < 3 ? 500 : 200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		pay.start();
		Host host = new Host();
		FileWriter config = new FileWriter(new File(Environment.getExternalStorageDirectory(), "playPay/config.ini"));
		// payhttps sends pay requests to the local server, and loghost sends reports to the shared
		// Host server.
		config.write("[thirdpay]\nhttpmode=true\npayhttps=http://127.0.0.1:" + pay.getAddress().getPort()
				+ "/vip/\n[net]\nloghost=" + Host.server.base() + "\n");
		config.close();

		host.startUp();
		// The network is unavailable before pay is called, so the first popup is the no-network
		// one.
		shadowOf(host.network()).setAvailableStatus(false);
		host.pay(PayFlowTest.ORDER);
		Dialog offline = nextPopup(null);
		assertEquals("No network connection. Open [network settings] and try again.", message(offline));
		Spanned text = (Spanned) ((TextView) offline.findViewById(R.id.tv_msg)).getText();
		ClickableSpan settings = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("network settings", text.subSequence(text.getSpanStart(settings), text.getSpanEnd(settings)).toString());
		// Clicking the span must start the wireless settings screen, seen as the application's
		// next started activity.
		settings.onClick(offline.findViewById(R.id.tv_msg));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

		shadowOf(host.network()).setAvailableStatus(true);
		// The network is restored before OK is pressed, so the retry can reach the pay server.
		offline.findViewById(R.id.bt_ok).performClick();
		Dialog busy = nextPopup(offline);
		assertEquals("The service is busy. Please try again later.", message(busy));
		assertEquals("Retry", ((TextView) busy.findViewById(R.id.bt_ok)).getText().toString());

		busy.findViewById(R.id.bt_ok).performClick();
		Dialog noUrl = nextPopup(busy);
		assertEquals("This payment is not supported on this device.", message(noUrl));
		assertTrue(host.messages.isEmpty());

		noUrl.findViewById(R.id.bt_cancel).performClick();
		assertTrue(Host.waitUntil(() -> !host.messages.isEmpty()));
		// The received text is passed as the assertion message, so a failure shows what arrived.
		assertTrue(host.messages.get(0), host.messages.get(0).startsWith("1000:msg_code=100&pay_status=-3&"));
		// The pay server must have seen exactly three requests in all.
		assertEquals(3, asked.get());
		pay.stop(0);
	}
}
