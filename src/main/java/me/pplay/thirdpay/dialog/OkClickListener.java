/*
 * Click handler for the popup's OK button. It reads the owner's ok action at click time, runs it
 * if set, then dismisses the popup.
 */
package me.pplay.thirdpay.dialog;

import android.view.View;

final class OkClickListener implements View.OnClickListener {
	final PopupDialog owner;

	OkClickListener(PopupDialog popupDialog) {
		owner = popupDialog;
	}

	@Override
	public final void onClick(View v) {
		if (owner.okListener != null) {
			owner.okListener.perform();
		}

		owner.dismiss();
	}
}
