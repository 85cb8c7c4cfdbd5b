/*
 * Runs once a successful Google payment has been reported: onFinished opens the status 1 result on
 * its parent's MainActivity, using the amount, currency, pay type and product id captured at
 * construction.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.paylogic.OrderStatusCallback;

final class GooglePayRetryListener implements OrderStatusCallback {
	final GooglePayResultCallback parent;
	
	private final double amount;
	private final String currency;
	private final int payType;
	private final String productId;
	
	GooglePayRetryListener(final GooglePayResultCallback parent, final double amount, 
			final String currency, final int payType, final String productId) {
		super();
		this.parent = parent;
		
		this.amount = amount;
		this.currency = currency;
		this.payType = payType;
		this.productId = productId;
	}
	
	@Override
	public final void onFinished() {
		this.parent.activity.onPayResult(1, this.amount, this.currency, "", this.payType, this.productId);
	}
}
