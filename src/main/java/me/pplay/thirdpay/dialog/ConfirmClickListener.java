/*
 * Click handler for the popup's single done button. It runs the action captured at construction,
 * if any, then dismisses the owning popup.
 */
package me.pplay.thirdpay.dialog;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {

	/**
	 * May be null, in which case a click only dismisses the popup.
	 */
	private final DialogAction listener;

	final PopupDialog owner;

	ConfirmClickListener(PopupDialog popupDialog, DialogAction dialogAction) {
		owner = popupDialog;
		listener = dialogAction;
	}

	@Override
	public final void onClick(View v) {
		if (listener != null) {
			listener.perform();
		}

		owner.dismiss();
	}
}
