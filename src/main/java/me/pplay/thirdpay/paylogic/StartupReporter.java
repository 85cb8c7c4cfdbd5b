/*
 * Builds a JSON record describing the app, the library and the device at startup, gzips it and
 * posts it to a log collection endpoint. uploadStartupData calls buildStartupData, which also
 * increments a start counter kept in the private preferences file, so each upload reports how many
 * earlier starts were counted. The singleton keeps the first context it is given, while each
 * getInstance call refreshes the shared SystemInfo. StartupUploadCallback only logs the outcome.
 */
package me.pplay.thirdpay.paylogic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import me.pplay.thirdpay.AppConfig;
import me.pplay.thirdpay.net.HttpClient;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.SystemInfo;

public final class StartupReporter {
	private static StartupReporter instance = null;
	private boolean uploading = false;

	private SharedPreferences prefs = null;
	private LinkedList<String> pendingLogs = new LinkedList<String>();
	private Context context = null;
	private static SystemInfo deviceInfo = null;

	/**
	 * Only the first context passed to getInstance is kept.
	 */
	private StartupReporter(Context context) {
		this.context = context;
	}

	public static StartupReporter getInstance(Context context) {
		if (instance == null) {
			instance = new StartupReporter(context);
		}

		// Refreshed on every call, even after the singleton exists, so it reflects the latest
		// context passed in.
		deviceInfo = SystemInfo.getInstance(context);
		return instance;
	}

	@SuppressLint("SimpleDateFormat")
	private JSONObject buildStartupData() {
		Logger.log("getStartUpData start");
		JSONObject json = null;
		int cpid = AppConfig.cpId;
		int appid = deviceInfo.getPackageHash();
		int appver = deviceInfo.getAppVersionCode();
		String package_name = deviceInfo.getPackageName();
		long payver = SystemInfo.getLibVersion();
		String playmeid = deviceInfo.getPlayMeId();
		String imsi = deviceInfo.getImsi();
		String imei = deviceInfo.getImei();
		String hsman = deviceInfo.getManufacturer();
		String hstype = deviceInfo.getModel();
		int network = deviceInfo.getNetworkType();
		// Uses the device's default time zone and a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String startup_time = sdf.format(new Date());
		String androidver = deviceInfo.getOsVersion();

		// The preferences are opened on the first build and reused after that.
		if (prefs == null) {
			prefs = context.getSharedPreferences("playpay", Context.MODE_PRIVATE);
		}

		// Counts earlier builds: 0 on a fresh install or after app data is cleared, then 1, 2 and
		// so on.
		int first = prefs.getInt("firststart", 0);
		if (first == 0) {
			Logger.log("getFirstSharedPreferences first start.");
		}

		// The counter is sent as read, before this increment. For example, a stored 3 is sent as
		// first=3, and 4 is written back.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("firststart", first + 1);
		// commit writes synchronously on the calling thread.
		editor.commit();

		Logger.log("getFirstSharedPreferences ret = " + first);

		json = new JSONObject();
		try {
			json.put("type", "client_pay_startup");
			json.put("cpid", cpid);
			json.put("appid", appid);
			json.put("appver", appver);
			json.put("package_name", package_name);
			json.put("payver", payver);
			json.put("playmeid", playmeid);
			json.put("imsi", imsi);
			json.put("imei", imei);
			json.put("hsman", hsman);
			json.put("hstype", hstype);
			json.put("network", network);
			json.put("startup_time", startup_time);
			json.put("androidver", androidver);
			json.put("first", first);
		} catch (JSONException err) {
			Logger.logException(err);
			Logger.log("getStartUpData Exception:" + err.getMessage());
		}

		Logger.log("getStartUpData end.json = " + json);
		return json;
	}

	@SuppressWarnings("deprecation")
	public void uploadStartupData() {
		Logger.log("uploadStartUpData start");
		byte[] resultArray = null;
		JSONObject json = buildStartupData();
		String resultString = json.toString();
		// Encoded with the platform's default charset.
		resultArray = resultString.getBytes();
		if (resultArray != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try {
				// close() writes the gzip trailer, and the compressed bytes are complete only
				// after it.
				GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
				gzip.write(resultArray);
				gzip.close();
			} catch (Exception e) {
				Logger.logException(e);
				Logger.log("uploadStartUpData Exception : " + e.getMessage());
			}
			byte[] statData = byteArrayOutputStream.toByteArray();
			// The library version, app id and app version also go in the query string, alongside
			// the compressed body.
			String tail = "&playvip_ver=" + SystemInfo.getLibVersion() + "&appid=" + deviceInfo.getPackageHash() + "&appver=" + deviceInfo.getAppVersionCode();
			// The post is asynchronous, and its callback only logs the result.
			HttpClient.getInstance().postData("/?logId=playvip" + tail, statData, new StartupUploadCallback(this), "https://log.collection.example:443");
		}

	}
}
