/*
 * Key filter for the waiting dialog. It reports Back and Search as handled, so neither key can
 * close or interrupt the spinner.
 */
package me.pplay.thirdpay.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class WaitKeyListener implements DialogInterface.OnKeyListener {
	final ProgressDialog owner;

	WaitKeyListener(ProgressDialog progressdialog) {
		owner = progressdialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
