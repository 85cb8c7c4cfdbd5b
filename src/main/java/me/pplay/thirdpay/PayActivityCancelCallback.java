/*
 * Cancel action of the back-key dialog on a failed-pay screen: it sends order status -3, forwards
 * -3 through payCallBack at most once, then closes the screen.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.dialog.DialogAction;
import me.pplay.thirdpay.paylogic.PayLogic;

final class PayActivityCancelCallback implements DialogAction {
	
	final PayActivity activity;
	
	PayActivityCancelCallback(final PayActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void perform() {
		
        PayLogic.getInstance().sendOrderStatus(-3, 0, "", 0, "", 0, "", new CancelPayListener(this));
        PayActivity.payCallBack(activity, -3);

		activity.finish();
	}
}
