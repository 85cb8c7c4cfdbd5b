/*
 * Completion callback that PayActivityCancelCallback passes to sendOrderStatus; onFinished is
 * empty, so completing the cancel report triggers nothing further.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.paylogic.OrderStatusCallback;

final class CancelPayListener implements OrderStatusCallback {
	final PayActivityCancelCallback parent;
	
	CancelPayListener(final PayActivityCancelCallback parent) {
		super();
		this.parent = parent;
	}
	
	@Override
	public final void onFinished() {
		
	}
}
