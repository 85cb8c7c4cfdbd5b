/*
 * Handles the back button on a failed-pay result screen: it logs the click and returns to the pay
 * page through PayActivity.backToMain.
 */
package me.pplay.thirdpay;

import android.view.View;

import me.pplay.thirdpay.log.Logger;

final class BackClickListener implements View.OnClickListener {
	
	final PayActivity activity;
	
	BackClickListener(final PayActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		Logger.log("PAYUI_STATUS_FAIL mBtBack click");

		PayActivity.backToMain(activity);
	}
}
