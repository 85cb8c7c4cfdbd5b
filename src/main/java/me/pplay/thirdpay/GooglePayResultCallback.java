/*
 * Receives the Google billing outcome for one purchase, together with the pay type and currency
 * fixed when it was created. It closes the loading dialog, then branches on the result code. Code
 * 1 reports the payment and leaves the success screen to GooglePayRetryListener. Codes -1 and -2
 * show an alert whose OK button reloads the pay page. Any other code is reported as a failure at
 * once.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.dialog.PopupDialog;
import me.pplay.thirdpay.dialog.DialogHandle;
import me.pplay.thirdpay.google.PayCallback;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.paylogic.PayLogic;

final class GooglePayResultCallback implements PayCallback
{
	final MainActivity activity;
	private final String currency;
	private final int payType;
	
	GooglePayResultCallback(final MainActivity activity, final int payType, final String currency) {
		super();
		this.activity = activity;
		this.payType = payType;
		this.currency = currency;
	}

	@Override
	public final void onPayResult(final int result, final String productId, final double amount, final String orderId) 
	{
		Logger.log("GooglePay callback result = " + result + ", id = " + productId + ", price = " + amount + ", orderid = " + orderId);

		this.activity.closeLoadingDialog();

		// On success no screen opens here; GooglePayRetryListener.onFinished, handed to
		// reportPayStatus, shows the status 1 result.
		if (1 == result) 
		{
			Logger.log("GooglePay callback SUCCESSFUL");

			PayLogic.getInstance().reportPayStatus(this.activity, payType, productId, amount, currency, orderId, new GooglePayRetryListener(this, amount, currency, payType, productId));
		}
		else if (-1 != result && -2 != result) 
		{
			Logger.log("GooglePay callback FAIL");

			PayLogic.getInstance().sendOrderStatus(0, payType, productId, amount, currency, 0, orderId, null);
			this.activity.onPayResult(0, amount, currency, "", payType, productId);
		}
		else
		{
			String alertMsg = "";

			if (-1 == result)
			{
				Logger.log("GooglePay callback INIT FAIL");
				alertMsg = this.activity.getString(R.string.not_support);
			}
			else 
			{
				Logger.log("GooglePay callback INIT NO FINISH.");
				alertMsg = this.activity.getString(R.string.wait);
			}

			PopupDialog popup = PopupDialog.getInstance();
			popup.setContent(this.activity, DialogHandle.STYLE_DONE, "", alertMsg);
			popup.show();
			popup.setOkListener(new LoadUrlCallback(this));

			// Only an init failure (-1) sends order status 5; an unfinished init (-2) just shows
			// the wait alert.
			if (-1 == result) 
			{
				PayLogic.getInstance().sendOrderStatus(0, payType, productId, amount, currency, 5, orderId, null);
			}
		}
	}
}
