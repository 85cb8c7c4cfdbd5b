/*
 * Decides whether to check for a newer plugin package and, if so, starts its download. startUpdate
 * proceeds only when the network is up, no download is running, at least 30 minutes have passed
 * since the last in-memory attempt, and the tpConfig file under the playPay folder records no
 * check within the last hour. When it proceeds, it writes the current time to tpConfig, stores the
 * caller's callback and hands a DownloadCallback to HttpClient. That callback later clears the
 * updating flag and reports through the stored callback. The storage root is external storage when
 * it is mounted, and the app's cache directory otherwise.
 */
package me.pplay.thirdpay.paylogic;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import me.pplay.thirdpay.PluginServiceImpl;
import me.pplay.thirdpay.net.HttpClient;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.Base64Codec;
import me.pplay.thirdpay.device.SimInfo;
import me.pplay.thirdpay.dialog.DialogHandle;
import me.pplay.thirdpayplugin.service.PluginCallBack;

public final class UpdateManager {
	private static UpdateManager instance = null;
	/**
	 * Set by each startUpdate call, and used by getRootPath when external storage is not mounted.
	 */
	private Context context;
	boolean updating = false;
	/**
	 * In-memory time of the last attempt, 0 until the first one. Unlike tpConfig, it is lost when
	 * the process ends.
	 */
	private long lastCheckTime = 0;
	/**
	 * Dismissed and cleared by DownloadCallback when the download ends.
	 */
	DialogHandle progressDialog = null;
	/**
	 * Receives result(1, 2) on completion or result(1, -1) on failure from DownloadCallback.
	 */
	PluginCallBack callback;
	private Context cacheContext = null;

	private UpdateManager() {
	}

	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}

		return instance;
	}

	private String getRootPath() {
		String rootPath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			rootPath = context.getCacheDir().getAbsolutePath();
		}
		return rootPath;
	}

	// The tpConfig file holds the time of the last update check; a check made within the last hour counts as recent.
	private boolean checkUpdateConfig() {
		long updateTime = 0;
		String root = getRootPath() + File.separator + "playPay/";
		File rootPath = new File(root);
		// A missing folder is created and treated as meaning no recent check.
		if (!rootPath.exists()) {
			rootPath.mkdirs();
			Logger.log("checkUpdateConfig file not exist");
			return false;
		} else {
			String path = root + "tpConfig";
			String dataString = null;
			File file = new File(path);
			if (!file.exists()) {
				Logger.log("checkUpdateConfig file not exist");

				return false;
			} else {
				byte[] data = null;
				try {
					FileInputStream in = new FileInputStream(file);
					data = new byte[(int) file.length()];
					in.read(data);
					in.close();
					String readString = new String(data);
					// The file holds Base64 text of the decimal millisecond time written by
					// startUpdate.
					data = Base64Codec.decode(readString);
					Logger.log("checkUpdateConfig dataByte = " + data);
					if (data != null) {
						dataString = new String(data);
						try {
							// Unparseable content counts as 0, which means no recent check.
							updateTime = Long.parseLong(dataString);
						} catch (NumberFormatException err) {
							Logger.logException(err);
							Logger.log("exception dataString = " + dataString);
							updateTime = 0;
						}
						Logger.log("readUpdateConfig updateTime=" + updateTime);
						long currentTime = System.currentTimeMillis();
						// A check is recent when 0 < elapsed <= 3,600,000 ms. A time stored 40
						// minutes ago (2,400,000 ms) is recent; a time in the future gives a
						// negative difference and is not.
						long time = currentTime - updateTime;
						// one hour
						if (updateTime != 0 && time > 0 && time <= 3600000L) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				} catch (Exception e) {
					Logger.logException(e);
					Logger.log("readUpdateConfig exception!!!! " + e);
					return false;
				}
			}
		}

	}

	/**
	 * Returns 1 only when a download was started, and 0 for every skip.
	 */
	public int startUpdate(Context context, PluginCallBack cb) {
		int ret = 0;
		String[] pkgnames = new String[1];
		int[] versions = new int[1];
		int[] types = new int[1];
		this.context = context;
		// Requests one package, this library's own, with type 4 and the current version.
		pkgnames[0] = "me.pplay.thirdpay";
		types[0] = 4;
		versions[0] = PluginServiceImpl.version;
		String mRootPath = getRootPath();
		Logger.log("startUpdate start Context = " + context + ", pkgnames = " + pkgnames + ", versions = " + versions + ", types = " + types + ", rootpath = " + mRootPath + ", cb = " + cb + ", mIsUpdating = " + updating + ", mCheckUpdateTime = " + lastCheckTime + ", currentTime = " + System.currentTimeMillis());
		if (!SimInfo.isNetworkConnected(context)) {
			Logger.log("startUpdate network isn't connect.");
			ret = 0;
		} else if (updating) {
			Logger.log("startUpdate updating .... return !!!!");
			ret = 0;
		} else {
			Logger.log("startUpdate time = " + lastCheckTime);
			// at most one check every 30 minutes
			if (lastCheckTime == 0 || System.currentTimeMillis() - lastCheckTime >= 1800000L) {
				// The in-memory time is updated before the file check, so even an attempt skipped
				// for a recent tpConfig blocks further tries for 30 minutes. For example, with
				// attempts at 0 and 20 minutes, the second is skipped.
				lastCheckTime = System.currentTimeMillis();
				Logger.log("startUpdate checkUpdateConfig");
				if (checkUpdateConfig()) {
					Logger.log("startUpdate checkUpdateConfig is true, return.");
					ret = 0;
				} else {
					String root = getRootPath() + File.separator + "playPay/";
					File rootPath = new File(root);
					if (!rootPath.exists()) {
						rootPath.mkdirs();
					}
					String path = root + "tpConfig";
					File file = new File(path);
					// The old file is replaced, so tpConfig holds only the newest time.
					if (file.exists()) {
						file.delete();
					}
					// Milliseconds as decimal text, Base64-encoded below, which checkUpdateConfig
					// decodes and parses.
					String writeTime = System.currentTimeMillis() + "";
					Logger.log("writeTime = " + writeTime);
					try {
						file.createNewFile();
						String outData = Base64Codec.encode(writeTime.getBytes());
						FileOutputStream out = new FileOutputStream(file);
						try {
							out.write(outData.getBytes());
							out.flush();
						} finally {
							out.close();
						}
					} catch (IOException err) {
						// A failed write is only logged, and the download below still starts.
						Logger.logException(err);
						Logger.log("exception writeTime = " + writeTime);
					}

					// Stored before the download starts, so DownloadCallback can report through
					// it.
					callback = cb;
					Logger.log("downloadApk pkgnames = " + pkgnames[0] + ", versions = " + versions[0] + ", types = " + types[0] + ", rootpath = " + mRootPath);
					// The download goes to the storage root computed at the start of this call.
					HttpClient.getInstance().downloadPackages(pkgnames, versions, types, mRootPath, new DownloadCallback(this));
					ret = 1;
				}
			} else {
				ret = 0;
			}
		}
		return ret;
	}
}
