package me.pplay.thirdpay.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.util.ConfigManager;

/**
 * HTTP(S) for the log collector and the update server. Each call runs on a worker thread and
 * reports to its callback from there: 0 for success, any other value for a failure.
 * [net] loghost and [net] updateurl in the settings give the servers.
 */
public final class HttpClient {
	private static HttpClient instance = null;

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/** POSTs data to host + path ([net] loghost, when set, stands for host); the reply text on 200. */
	public void postData(final String path, final byte[] data, final ResponseCallback callback, String host) {
		final String base = ConfigManager.getInstance().getString("net", "loghost", host);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					int status = conn.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						callback.onResult(status, null);
						return;
					}
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					copy(conn.getInputStream(), reply, null, 0);
					callback.onResult(0, reply.toString("utf-8"));
				} catch (Exception e) {
					Logger.log("postData " + e);
					callback.onResult(-1, null);
				}
			}
		}).start();
	}

	/**
	 * Asks [net] updateurl for each package by name, version and type. A newer package is written
	 * into rootPath under the package's name, with its progress reported as it arrives; nothing
	 * newer (204) gives no callback.
	 */
	public void downloadPackages(final String[] names, final int[] versions, final int[] types, final String rootPath,
			final ResponseCallback callback) {
		final String url = ConfigManager.getInstance().getString("net", "updateurl", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (url.equals("")) {
						throw new IllegalStateException("no update url");
					}
					for (int i = 0; i < names.length; i++) {
						HttpURLConnection conn = (HttpURLConnection) new URL(url + "?name="
								+ URLEncoder.encode(names[i], "utf-8") + "&version=" + versions[i] + "&type=" + types[i])
								.openConnection();
						int status = conn.getResponseCode();
						if (status == HttpURLConnection.HTTP_NO_CONTENT) {
							continue;
						}
						if (status != HttpURLConnection.HTTP_OK) {
							callback.onResult(status, null);
							return;
						}
						OutputStream out = new FileOutputStream(new File(rootPath, names[i]));
						copy(conn.getInputStream(), out, callback, conn.getContentLength());
						out.close();
					}
				} catch (Exception e) {
					Logger.log("downloadPackages " + e);
					callback.onResult(-1, null);
				}
			}
		}).start();
	}

	private static void copy(InputStream in, OutputStream out, ResponseCallback progress, long total) throws Exception {
		byte[] buffer = new byte[8192];
		long done = 0;
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			done += n;
			if (progress != null) {
				HashMap<String, Long> map = new HashMap<String, Long>();
				map.put("cursize", done);
				map.put("totalsize", total);
				progress.onResult(0, map);
			}
		}
		in.close();
	}
}
