/*
 * Progress and completion handler for the package download that UpdateManager starts. Each
 * successful report carries a map of current and total sizes and marks the owner as updating. When
 * the two sizes match, the owner's callback gets result(1, 2) unless a payment is in progress, and
 * any progress dialog is dismissed with message 1 sent to the main activity's handler. A nonzero
 * result or null payload ends the update with result(1, -1) and the same dialog cleanup.
 */
package me.pplay.thirdpay.paylogic;

import android.os.Handler;

import java.util.HashMap;

import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.PluginServiceImpl;
import me.pplay.thirdpay.net.ResponseCallback;
import me.pplay.thirdpay.log.Logger;

final class DownloadCallback implements ResponseCallback {
	final UpdateManager owner;

	DownloadCallback(UpdateManager updateManager) {
		owner = updateManager;
	}

	@Override
	public final void onResult(long result, Object obj) {
		if (result == 0 && obj != null) {
			// Set on every progress report, which stops startUpdate from starting a second
			// download while this one runs.
			owner.updating = true;
			HashMap<String, Long> map = (HashMap<String, Long>) obj;
			// Both keys must be present, because auto-unboxing a missing value throws.
			long cursize = map.get("cursize");
			long totalsize = map.get("totalsize");

			// Equal sizes mean the download is complete, e.g. 5000 of 5000. A partial report such
			// as 2000 of 5000 changes nothing but the updating flag.
			if (totalsize == cursize) {
				Logger.log("download succ. totalsize == cursize. " + cursize + ", PluginServiceImp.sPaying = " + PluginServiceImpl.paying);
				owner.updating = false;
				// While a payment is running, the completion result is withheld and only logged.
				if (!PluginServiceImpl.paying) {
					if (owner.callback != null) {
						owner.callback.result(1, 2);
					}
				} else {
					Logger.log("download succ, but is Paying.");
				}
				if (owner.progressDialog != null) {
					owner.progressDialog.dismiss();
					owner.progressDialog = null;
					MainActivity m = MainActivity.getInstance();
					Logger.log("download m = " + m);
					if (m != null) {
						Handler h = m.getHandler();
						Logger.log("download h = " + h);
						if (h != null) {
							// Message 1 is posted only when a progress dialog existed, because the
							// handler lookup sits inside that check.
							h.sendEmptyMessage(1);
						}
					}
				}
			}

		} else {
			Logger.log("DOWNLOAD_JAR_ERROR result = " + result);
			// Clearing the flag lets a later startUpdate try again, still subject to its 30-minute
			// gate.
			owner.updating = false;
			if (owner.callback != null) {
				owner.callback.result(1, -1);
			}

			if (owner.progressDialog != null) {
				owner.progressDialog.dismiss();
				owner.progressDialog = null;

				MainActivity m = MainActivity.getInstance();
				Logger.log("download m = " + m);
				if (m != null) {
					Handler h = m.getHandler();
					Logger.log("download h = " + h);
					if (h != null) {
						h.sendEmptyMessage(1);
					}
				}
			}
		}
	}
}
