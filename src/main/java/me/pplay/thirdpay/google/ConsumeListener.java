/*
 * Receives the end of a consume call and turns it into one PayCallback result on the shared
 * GooglePay: 1 when the helper still exists and the consume succeeded, 0 otherwise. The product id
 * and price it reports are the values GooglePay stored when the current purchase started, and the
 * order id is empty when no purchase came back.
 */
package me.pplay.thirdpay.google;

import me.pplay.thirdpay.log.Logger;

final class ConsumeListener
	implements ConsumeFinishedListener
{
	final GooglePay googlePay;

	ConsumeListener(GooglePay googlePay)
	{
		this.googlePay = googlePay;
	}

	@Override
	public final void onConsumeFinished(Purchase purchase,
			IabResult result)
	{
		Logger.log(
				new StringBuilder("Consumption finished. Purchase: ").append(
						purchase).append(", result: ").append(result).toString());

		// Empty rather than null, so the callback always receives a string.
		String orderId = "";
		if (purchase != null)
			orderId = purchase.orderId;

		Logger.log(new StringBuilder("Consumption orderid = ").append(orderId)
				.toString());
		if (this.googlePay.iabHelper == null)
		{
			Logger.log("Consumption mIabHelper is null.");
			this.googlePay.callback.onPayResult(0, this.googlePay.productId,
					this.googlePay.price, orderId);
		}
		else
		{
			if (result.isSuccess())
			{
				Logger.log("Consumption successful. Provisioning.");
				this.googlePay.callback.onPayResult(1,
						this.googlePay.productId, this.googlePay.price, orderId);
			}
			else
			{
				Logger.log(
						new StringBuilder("Consumption fail:").append(
								result).toString());
				this.googlePay.callback.onPayResult(0,
						this.googlePay.productId, this.googlePay.price, orderId);
			}

			Logger.log("End consumption flow.");
		}
	}
}
