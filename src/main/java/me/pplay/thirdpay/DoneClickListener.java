/*
 * Handles the OK button on a successful-pay screen: it forwards status 1 through payCallBack,
 * which sends at most once, then closes the result screen.
 */
package me.pplay.thirdpay;

import android.view.View;

import me.pplay.thirdpay.log.Logger;

final class DoneClickListener implements View.OnClickListener {
	
	final PayActivity activity;
	
	DoneClickListener(final PayActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		
		Logger.log("PAYUI_STATUS_SUCC mBtDone click");

		PayActivity.payCallBack(activity, 1);

		activity.finish();
	}
}
