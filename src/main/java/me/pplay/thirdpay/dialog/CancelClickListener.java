/*
 * Click handler for the popup's cancel button. It runs the owner's stored cancel action, if one is
 * set, then dismisses the popup.
 */
package me.pplay.thirdpay.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final PopupDialog owner;

	CancelClickListener(PopupDialog popupDialog) {
		owner = popupDialog;
	}

	@Override
	public final void onClick(View v) {
		if (owner.cancelListener != null) {
			owner.cancelListener.perform();
		}

		owner.dismiss();
	}
}
