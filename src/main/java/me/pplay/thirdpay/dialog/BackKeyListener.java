/*
 * Key filter for the popup dialog's window. It reports Back and Search presses as handled, so
 * neither key can close or interrupt the popup.
 */
package me.pplay.thirdpay.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	final PopupDialog owner;

	BackKeyListener(PopupDialog popupDialog) {
		owner = popupDialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
