/*
 * Query listener bound to one GooglePay, with no methods of its own.
 */
package me.pplay.thirdpay.google;

final class ProductQueryListener
	implements QueryFinishedListener
{
	final GooglePay googlePay;

	ProductQueryListener(GooglePay googlePay)
	{
		this.googlePay = googlePay;
	}
}
