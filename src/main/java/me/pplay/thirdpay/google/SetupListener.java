/*
 * Records the outcome of asynchronous billing setup in GooglePay.initState: the state is set to -1
 * first and raised to 0 only when setup succeeded and the helper has not been cleared, for example
 * by destroy while setup was running.
 */
package me.pplay.thirdpay.google;

import me.pplay.thirdpay.log.Logger;

final class SetupListener
	implements SetupFinishedListener
{
	final GooglePay googlePay;

	SetupListener(GooglePay googlePay)
	{
		this.googlePay = googlePay;
	}

	@Override
	public final void onSetupFinished(IabResult result)
	{
		this.googlePay.initState = -1;
		if (!result.isSuccess())
		{
			Logger.log(
					new StringBuilder("google onIabSetupFinished fail: ").append(
							result).toString());
		}
		else
		{
			Logger.log("google onIabSetupFinished Success");
			if (this.googlePay.iabHelper == null)
			{
				Logger.log("google onIabSetupFinished mIabHelper == null, return.");
			}
			else
				this.googlePay.initState = 0;
		}
	}
}
