/*
 * Handles the continue-pay button on a failed-pay screen: it logs the click and reopens the pay
 * page through PayActivity.backToMain.
 */
package me.pplay.thirdpay;

import android.view.View;

import me.pplay.thirdpay.log.Logger;

final class ContinueClickListener implements View.OnClickListener {
	
	final PayActivity activity;
	
	ContinueClickListener(final PayActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Logger.log("PAY_RESULT_FAIL mBtContinue click");

		PayActivity.backToMain(activity);
	}
}
