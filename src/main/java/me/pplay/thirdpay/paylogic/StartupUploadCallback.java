/*
 * Completion handler for the startup upload. A result of 0 logs success with the returned object;
 * any other value logs an error with both values. Nothing is retried.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.net.ResponseCallback;
import me.pplay.thirdpay.log.Logger;

final class StartupUploadCallback implements ResponseCallback {
	final StartupReporter owner;

	StartupUploadCallback(StartupReporter reporter) {
		owner = reporter;
	}

	@Override
	public final void onResult(long result, Object obj) {
		if (result == 0) {
			Logger.log("uploadStartUpData upload ok !! obj = " + obj);
		} else
			Logger.log("uploadStartUpData upload error !! obj = " + obj + ", result = " + result);
	}
}
