/*
 * Receives a purchase result code with the product, the price and a possibly empty order id.
 */
package me.pplay.thirdpay.google;

public interface PayCallback
{
	void onPayResult(int code, String productId, double price,
			String orderId);
}
