/*
 * Covers plug-in start-up and the small platEx queries. Start-up sends a device report and an
 * update check to the shared Host server, which offers a newer package that is written to external
 * storage. UpdateManager's hourly limit is then driven by setting its private lastCheckTime
 * through reflection and by writing a Base64 timestamp into playPay/tpConfig. Further tests check
 * the operator prefix and currency queries, whole-string MCC matching with a USD fallback, and
 * testDES printing the maker and model of an id obtained through RequestDispatcher.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.pplay.android.playmeid.PlayMeId;
import me.pplay.android.playmeid.testDES;
import me.pplay.thirdpay.device.Base64Codec;
import me.pplay.thirdpay.paylogic.UpdateManager;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.request.ResponseCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Test
	public void startUpReportsTheDeviceAndDownloadsTheUpdateAtMostOnceAnHour() throws Exception {
		Host host = new Host();
		// Version 2 is offered, above the version 1 that the update check sends.
		Host.server.offerPackage("me.pplay.thirdpay", 2, "newer".getBytes());
		host.startUp();
		// Waits for the callback result 1:2 before reading what the server received.
		assertTrue(Host.waitUntil(() -> host.results.contains("1:2")));

		assertEquals(1001, AppConfig.cpId);
		JSONObject report = Host.server.reports.get(0);
		assertEquals("client_pay_startup", report.getString("type"));
		assertEquals(1001, report.getInt("cpid"));
		assertEquals("460001234567890", report.getString("imsi"));
		// A mobile network without an APN name.
		assertEquals(2, report.getInt("network"));
		// The report's playmeid decodes back to this build's manufacturer and model.
		PlayMeId id = PlayMeId.decode(report.getString("playmeid"));
		assertEquals(Build.MANUFACTURER, id.getHsman());
		assertEquals(Build.MODEL, id.getHstype());
		assertEquals("name=me.pplay.thirdpay&version=1&type=4", Host.server.updateChecks.get(0));
		File root = Environment.getExternalStorageDirectory();
		// The offered bytes are written to a file named after the package at the storage root.
		assertEquals("newer", new String(Files.readAllBytes(new File(root, "me.pplay.thirdpay").toPath())));

		UpdateManager updates = UpdateManager.getInstance();
		// Calling startUpdate again right after start-up returns 0 and sends no new check.
		assertEquals(0, updates.startUpdate(host.app, host.callback));
		// Half an hour later the tpConfig file still holds the last check of this hour.
		Field last = UpdateManager.class.getDeclaredField("lastCheckTime");
		last.setAccessible(true);
		last.setLong(updates, System.currentTimeMillis() - 1800000L);
		assertEquals(0, updates.startUpdate(host.app, host.callback));
		assertEquals(1, Host.server.updateChecks.size());
		// An hour after the check in tpConfig, the update is checked again.
		last.setLong(updates, System.currentTimeMillis() - 1800000L);
		FileOutputStream out = new FileOutputStream(new File(root, "playPay/tpConfig"));
		// tpConfig holds the last check time as Base64 of its decimal milliseconds; 3700000 ms is
		// 61 min 40 s ago, past the hour.
		out.write(Base64Codec.encode(String.valueOf(System.currentTimeMillis() - 3700000L).getBytes()).getBytes());
		out.close();
		// lastCheckTime is still only half an hour old, yet startUpdate returns 1 and a second
		// check follows, so the older tpConfig time decides.
		assertEquals(1, updates.startUpdate(host.app, host.callback));
		assertTrue(Host.waitUntil(() -> Host.server.updateChecks.size() == 2));
	}

	@Test
	public void codes5And6GiveTheOperatorPrefixAndItsCurrency() throws Exception {
		Host host = new Host();
		host.startUp();
		// After startUp, code 5 gives the prefix 460 and code 6 its currency CNY, while codes 16
		// and 17 return null.
		assertEquals("460", host.service.platEx(host.bundle, 5, host.app, null, host.callback));
		assertEquals("CNY", host.service.platEx(host.bundle, 6, host.app, null, host.callback));
		assertNull(host.service.platEx(host.bundle, 16, host.app, null, host.callback));
		assertNull(host.service.platEx(host.bundle, 17, host.app, null, host.callback));
	}

	@Test
	public void currencyTableMatchesWholeMccsAndFallsBackToUsd() {
		assertEquals("BRL", MccCurrencyTable.getCurrencyUnit("724"));
		assertEquals("EUR", MccCurrencyTable.getCurrencyUnit("262"));
		// 4600 is not a whole MCC, so it falls back to USD like an unknown code or null.
		assertEquals("USD", MccCurrencyTable.getCurrencyUnit("4600"));
		assertEquals("USD", MccCurrencyTable.getCurrencyUnit("999"));
		assertEquals("USD", MccCurrencyTable.getCurrencyUnit(null));
	}

	@Test
	public void testDesPrintsTheManufacturerAndModelOfAnIdThatTheDispatcherMade() throws Exception {
		RequestDispatcher.getInstance().init(new Host().app);
		final List<Object> ids = new ArrayList<Object>();
		// The callback keeps the result only when code is 0, else null; ids.get(0) is then cast
		// and passed to testDES.
		RequestDispatcher.getInstance().request(1001, null, new ResponseCallback() {
			@Override
			public void onResponse(long code, Object result) {
				ids.add(code == 0 ? result : null);
			}
		});
		// Idles the main looper so that the reply posted there is delivered before ids is read.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured as UTF-8 for the Chinese labels, and the finally block restores
		// it even if main throws.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			testDES.main(new String[] {(String) ids.get(0)});
		} finally {
			System.setOut(stdout);
		}
		assertEquals("厂商 :" + Build.MANUFACTURER + "\n机型:" + Build.MODEL + "\n", printed.toString("utf-8"));
	}
}
