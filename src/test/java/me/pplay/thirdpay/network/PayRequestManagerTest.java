/*
 * Checks the network layer against one local PayServer whose settings are written to external
 * storage before each test. It covers how sendOrderStatus maps a status to paystatus and extra
 * fields, the sign that UrlSigner adds, and the Message that RequestTask gives on failure. Replies
 * land in the replies list in one of two ways. A main-looper Handler adds them, and waitForReplies
 * pumps the looper until the expected count arrives; or a callback adds them directly when
 * RequestTask runs on the test thread.
 */
package me.pplay.thirdpay.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.device.Base64Codec;
import me.pplay.thirdpay.device.UrlSigner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayRequestManagerTest {
	/** One server a JVM: the plug-in reads its settings once. */
	static PayServer server;
	/**
	 * JUnit 4 creates a new instance for each test, so every test starts with an empty list.
	 */
	final List<Message> replies = new ArrayList<Message>();

	@Before
	public void pointAtTheServer() throws Exception {
		if (server == null) {
			server = new PayServer();
		}
		// Storage is marked mounted before the config is written to it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.writeConfig(Environment.getExternalStorageDirectory());
	}

	void waitForReplies(int count) throws InterruptedException {
		// Pumps the main looper every 20 ms for up to 500 rounds, about ten seconds, then asserts
		// the exact count, so an extra reply also fails.
		for (int i = 0; i < 500 && replies.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(count, replies.size());
	}

	@Test
	public void orderStatusMapsToPayStatusAndSendsTheProductOnlyForGooglePlay() throws Exception {
		PayRequestManager manager = new PayRequestManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original
				// after handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		});
		int before = server.notifies.size();
		// Status -3 gives E with ordercancel Y, 1 gives O with payid, and 0 gives F with
		// errorcode; googleproductid is sent only for pay type 10.
		manager.sendOrderStatus(-3, 1, "gold100", 1.5, "CNY", "T1", 0, "");
		waitForReplies(1);
		manager.sendOrderStatus(1, 10, "gold100", 2.0, "USD", "T1", 0, "GPA.1");
		waitForReplies(2);
		manager.sendOrderStatus(0, 1, "gold100", 1.5, "CNY", "T1", 5, "");
		waitForReplies(3);

		Map<String, String> cancel = server.notifies.get(before);
		assertEquals("E", cancel.get("paystatus"));
		assertEquals("Y", cancel.get("ordercancel"));
		assertNull(cancel.get("googleproductid"));
		Map<String, String> paid = server.notifies.get(before + 1);
		assertEquals("O", paid.get("paystatus"));
		assertFalse(paid.containsKey("ordercancel"));
		assertEquals("gold100", paid.get("googleproductid"));
		assertEquals("GPA.1", paid.get("payid"));
		Map<String, String> failed = server.notifies.get(before + 2);
		assertEquals("F", failed.get("paystatus"));
		assertEquals("5", failed.get("errorcode"));
		assertNull(failed.get("googleproductid"));
		for (Message reply : replies) {
			// Every reply comes with what 2, whatever the status.
			assertEquals(2, reply.what);
		}
	}

	@Test
	public void signIsTheWholeMd5HexOfTheSortedQuery() {
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("b", "x y");
		query.put("a", "1");
		// The character before the Base64 of the encrypted query is dropped by substring(1) before
		// decoding.
		byte[] sent = EncryptAESJni.DecryptAESNetwork(Base64Codec.decode(UrlSigner.buildSignedQuery(query).substring(1)));
		// MD5 of "a=1&b=x y&sign=<key>" has the byte 0x0c.
		assertEquals("a=1&b=x+y&sign=ee7878ad34e5cbfbd6fdc90ce6351c76", new String(sent));
	}

	@Test
	public void failedRequestsGiveTheErrorShapeButStatusReportsAlwaysComeAsType2() {
		ResponseCallback callback = replies::add;
		// Two requests of types 1 and 2 go to an unknown path, and one of type 1 goes to port 0;
		// each failure has no obj and arg2 -100, arg1 is the type, and what is -2 except for type
		// 2.
		new RequestTask(new HttpClientHolder(), 1, callback, server.base() + "/vip/unknown", 0, false, null).run();
		new RequestTask(new HttpClientHolder(), 2, callback, server.base() + "/vip/unknown", 0, false, null).run();
		new RequestTask(new HttpClientHolder(), 1, callback, "http://127.0.0.1:0/vip/pay", 0, false, null).run();
		int[][] expected = {{-2, 1, -100}, {2, 2, -100}, {-2, 1, -100}};
		for (int i = 0; i < expected.length; i++) {
			Message m = replies.get(i);
			assertTrue(m.obj == null);
			assertEquals(expected[i][0], m.what);
			assertEquals(expected[i][1], m.arg1);
			assertEquals(expected[i][2], m.arg2);
		}
	}
}
