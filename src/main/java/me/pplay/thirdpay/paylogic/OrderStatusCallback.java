/*
 * PayHandler calls this once the server answers an order status report.
 */
package me.pplay.thirdpay.paylogic;

public interface OrderStatusCallback {

	void onFinished();

}
