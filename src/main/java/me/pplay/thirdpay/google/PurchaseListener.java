/*
 * Handles the end of a purchase flow for the shared GooglePay: a missing helper reports -3, a
 * failed result reports 0, and a successful purchase is consumed only when its sku equals the
 * requested productId; otherwise -4 is reported. Consume results then reach the caller through
 * ConsumeListener.
 */
package me.pplay.thirdpay.google;

import me.pplay.thirdpay.log.Logger;

final class PurchaseListener
	implements PurchaseFinishedListener
{
	final GooglePay googlePay;

	PurchaseListener(GooglePay googlePay)
	{
		this.googlePay = googlePay;
	}

	@Override
	public final void onPurchaseFinished(IabResult result,
			Purchase purchase)
	{
		Logger.log(new StringBuilder(
				"Purchase finished: result = ").append(result).append(
				", purchase: ").append(purchase).toString());
		// The order id is empty here because the purchase is never inspected on this path.
		if (this.googlePay.iabHelper == null)
		{
			this.googlePay.callback.onPayResult(-3, this.googlePay.productId,
					this.googlePay.price, "");
		}
		else
		{
			String orderId = "";
			if (purchase != null)
				orderId = purchase.orderId;
			Logger.log(new StringBuilder("Purchase orderid = ").append(orderId)
					.toString());
			boolean failed = !result.isSuccess();
			if (failed)
			{
				Logger.log(
						new StringBuilder("Failed to Purchase: ").append(
								result).toString());
				this.googlePay.callback.onPayResult(0,
						this.googlePay.productId, this.googlePay.price, orderId);
			}
			else
			{
				Logger.log(
						new StringBuilder(
								"Purchase successful. purchase.getSku() = ")
								.append(purchase.sku).toString());
				
				// The sku check ties the result to the current request; for example, requesting
				// "coins_10" but getting back "coins_50" reports -4 and the item is not consumed.
				if (purchase.sku.equals(this.googlePay.productId))
				{
					Logger.log("Purchase is gas. Starting gas consumption.");
					this.googlePay.iabHelper.consumeAsync(purchase,
							this.googlePay.consumeListener);
				}
				else
				{
				    Logger.log(
							"Purchase finished error getSku is not "
									+ this.googlePay.productId);
					this.googlePay.callback.onPayResult(-4,
							this.googlePay.productId, this.googlePay.price,
							orderId);
				}
			}
		}
	}
}
