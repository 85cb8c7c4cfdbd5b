/*
 * Stand-in for the servers the plug-in talks to, one small HTTP server on loopback: the pay
 * server (pay, paynotify and the pay page), the update server and the log collector. It speaks
 * the plug-in's protocol with the plug-in's own codec (Base64Codec, EncryptAESJni) and computes
 * every answer from what it is sent. As a billing stand-in its pay page answers unpaid unless
 * setPaid(true) is called.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.device.Base64Codec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayServer {
	/** The key that UrlSigner signs with. */
	private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
	/** What the pay page sells, priced in USD. */
	private static final String PRODUCT = "gold100";
	private static final double PRICE_USD = 2.0;
	/** Currency, value of one unit in USD ("usd"), units of one USD ("radio"). */
	private static final Object[][] RATES = {
		{"USD", 1.0, 1.0}, {"CNY", 0.14, 7.0}, {"EUR", 1.1, 0.9}, {"BRL", 0.2, 5.0},
	};

	private final HttpServer server;
	private final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	private final Map<String, Object[]> packages = Collections.synchronizedMap(new HashMap<String, Object[]>());
	/** The pay requests, status reports (paynotify), start-up reports and update checks received. */
	public final List<Map<String, String>> payRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> notifies = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<String> updateChecks = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean paid = false;

	public PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vip/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				handlePay(ex);
			}
		});
		server.createContext("/update", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				handleUpdate(ex);
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				handleLog(ex);
			}
		});
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Writes playPay/config.ini under dir, pointing the plug-in at this server. */
	public void writeConfig(File dir) throws IOException {
		File file = new File(dir, "playPay/config.ini");
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write("[thirdpay]\nhttpmode=true\npayhttps=" + base() + "/vip/\n[net]\nupdateurl=" + base()
				+ "/update\nloghost=" + base() + "\n");
		out.close();
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** Offers a package to the update check of any older version. */
	public void offerPackage(String name, int version, byte[] content) {
		packages.put(name, new Object[] {version, content});
	}

	public void stop() {
		server.stop(0);
	}

	private void handlePay(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/page")) {
			String orderId = ex.getRequestURI().getQuery().replace("orderid=", "");
			Map<String, String> order = orders.get(orderId);
			if (order == null) {
				reply(ex, 404, new byte[0]);
			} else {
				reply(ex, 200, page(orderId, order).getBytes("utf-8"));
			}
			return;
		}
		Map<String, String> params = decodeQuery(ex.getRequestURI().getRawQuery());
		if (params == null) {
			reply(ex, 403, new byte[0]);
			return;
		}
		JSONObject answer = new JSONObject();
		try {
			if (path.endsWith("/pay")) {
				payRequests.add(params);
				String orderId = "T" + (1000 + payRequests.size());
				orders.put(orderId, params);
				JSONArray rate = new JSONArray();
				for (Object[] r : RATES) {
					rate.put(new JSONObject().put("currency", r[0]).put("usd", r[1]).put("radio", r[2]));
				}
				answer.put("url", base() + "/vip/page?orderid=" + orderId).put("orderid", orderId)
						.put("googlekey", "standin-google-key").put("rate", rate).put("issinglepay", "N");
			} else if (path.endsWith("/paynotify")) {
				notifies.add(params);
				answer.put("result", "0");
			} else {
				reply(ex, 404, new byte[0]);
				return;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		reply(ex, 200, Base64Codec.encode(EncryptAESJni.EncryptAESNetwork(answer.toString().getBytes("utf-8"))).getBytes());
	}

	/** The pay page: a web pay link (paid or not) and a Google Play link, or only the latter. */
	private String page(String orderId, Map<String, String> order) {
		String currency = "USD";
		double radio = 1.0;
		for (Object[] r : RATES) {
			if (r[0].equals(order.get("currency"))) {
				currency = (String) r[0];
				radio = (Double) r[2];
			}
		}
		String amount = String.format(Locale.US, "%.2f", PRICE_USD * radio);
		StringBuilder html = new StringBuilder("<html><body>");
		if (!"Y".equals(order.get("isgoogleonly"))) {
			String web = (paid ? "activity://paysucc" : "activity://payfail") + "?orderid=" + orderId
					+ "&paytype=1&amount=" + amount + "&currency=" + currency + "&msg=" + (paid ? "paid" : "unpaid");
			html.append("<a id=\"web\" href=\"").append(clientLink(web)).append("\">Pay ").append(currency)
					.append(' ').append(amount).append("</a>");
		}
		String google = "activity://google?orderid=" + orderId + "&productid=" + PRODUCT + "&amount="
				+ String.format(Locale.US, "%.2f", PRICE_USD) + "&currency=USD&paytype=10";
		html.append("<a id=\"google\" href=\"").append(clientLink(google)).append("\">Google Play</a>");
		return html.append("</body></html>").toString();
	}

	private static String clientLink(String target) {
		return "http://client/?" + Base64Codec.encode(EncryptAESJni.EncryptAESNetwork(target.getBytes()));
	}

	/** Decodes a query as UrlSigner encodes it; null when it can't be read or its sign is wrong. */
	private static Map<String, String> decodeQuery(String raw) throws IOException {
		byte[] data = raw == null ? null : Base64Codec.decode(raw);
		data = data == null ? null : EncryptAESJni.DecryptAESNetwork(data);
		if (data == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder signed = new StringBuilder();
		String sign = null;
		for (String pair : new String(data, "utf-8").split("&")) {
			int eq = pair.indexOf('=');
			String key = pair.substring(0, eq);
			String value = URLDecoder.decode(pair.substring(eq + 1), "utf-8");
			if (key.equals("sign")) {
				sign = value;
			} else {
				params.put(key, value);
				signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(value);
			}
		}
		return md5(signed + "&sign=" + SIGN_KEY).equals(sign) ? params : null;
	}

	private static String md5(String text) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
				hex.append(String.format("%02x", 0xFF & b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void handleUpdate(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		updateChecks.add(query);
		Map<String, String> asked = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			asked.put(kv[0], kv[1]);
		}
		Object[] offer = packages.get(asked.get("name"));
		if (offer != null && (Integer) offer[0] > Integer.parseInt(asked.get("version"))) {
			reply(ex, 200, (byte[]) offer[1]);
		} else {
			reply(ex, 204, null);
		}
	}

	private void handleLog(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 404, new byte[0]);
			return;
		}
		try {
			reports.add(new JSONObject(new String(readAll(new GZIPInputStream(ex.getRequestBody())), "utf-8")));
			reply(ex, 200, "ok".getBytes());
		} catch (Exception e) {
			reply(ex, 400, new byte[0]);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getRequestBody().close();
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}
}
