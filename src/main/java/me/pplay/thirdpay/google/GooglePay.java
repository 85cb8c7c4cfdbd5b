/*
 * Singleton front end for in-app purchases: init builds the billing helper and starts its
 * asynchronous setup, startPurchase launches a purchase flow, and the three listeners carry the
 * result through purchase and consume to the caller's PayCallback. The listeners read productId,
 * price, callback and iabHelper directly from this object, so only one purchase is tracked at a
 * time, and a second startPurchase overwrites the values of the first. The activity's results must
 * be passed to handleActivityResult for a flow to finish, and destroy tears the helper down.
 */
package me.pplay.thirdpay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import me.pplay.thirdpay.log.Logger;

public final class GooglePay
{
	private static GooglePay instance = null;
	IabHelper iabHelper;
	/**
	 * Holds -2 until setup succeeds and again after destroy; it becomes -1 after a blank key, an
	 * exception in init or a failed setup, and 0 only once SetupListener sees success with a
	 * helper present.
	 */
	int initState = -2;
	String productId = "";
	double price = 0.0D;
	PayCallback callback = null;
	private Context context;

	QueryFinishedListener queryListener = new ProductQueryListener(
			this);
	PurchaseFinishedListener purchaseListener = new PurchaseListener(
			this);
	ConsumeFinishedListener consumeListener = new ConsumeListener(
			this);

	public static GooglePay getInstance()
	{
		if (instance == null)
			instance = new GooglePay();
		return instance;
	}

	private GooglePay()
	{

	}

	public final void startPurchase(String productId, double price,
			PayCallback callback)
	{
		Logger.log(new StringBuilder(
				"Google pay start.id = ").append(productId).append(
				", price = ").append(price).toString());

		this.productId = productId;
		this.price = price;
		this.callback = callback;
		// Any state other than 0 is passed straight through as the result code, so calling before
		// setup finishes reports -2 and starts no flow; the context given to init must be an
		// Activity here.
		if (this.initState != 0)
		{
			callback.onPayResult(this.initState, productId, price, "");
		}
		else
			iabHelper.launchPurchaseFlow((Activity) this.context, productId,
					"inapp", this.purchaseListener, "");
	}

	public final boolean handleActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		boolean ret = true;
		Logger.log(new StringBuilder("handleActivityResult mIabHelper = ")
				.append(this.iabHelper).toString());
		// With no helper it reports true, treating the result as handled.
		if (this.iabHelper == null)
		{
			ret = true;
		}
		else
		{
			ret = this.iabHelper.handleActivityResult(requestCode, resultCode, data);
			Logger.log(new StringBuilder("handleActivityResult ret = ")
					.append(ret).toString());
		}
        return ret;
	}

	public final boolean init(Context context, String key)
	{
		boolean ret = false;
		Logger.log(
				new StringBuilder(
						"googlePayInit context = ").append(context).append(
						", key = ").append(key).append(
						", mGoogleInitOK = ").append(this.initState).toString());

		this.context = context;
		try
		{
			if ((key == null) || (key.equals("")))
			{
				this.initState = -1;
				ret = false;
			}
			else
			{
				Logger.log("googlePayInit 开始初始化谷歌钱包");
				this.iabHelper = new IabHelper(context, key);
				Logger.log(
						new StringBuilder("googlePayInit mIabHelper = ")
								.append(this.iabHelper).toString());
				this.iabHelper.enableDebugLogging();
				// Returning true only means setup was started; initState keeps its old value until
				// SetupListener runs.
				this.iabHelper.startSetup(new SetupListener(this));
				ret = true;
			}
		}
		catch (Exception e)
		{
			Logger.log(e);
			this.initState = -1;
		}

		Logger.log(
				new StringBuilder("googlePayInit ret = ").append(ret)
						.toString());
		return ret;
	}

	public final void destroy()
	{
		this.initState = -2;
		try
		{
			if (this.iabHelper != null)
			{
				// release the helper's service binding and state
				IabHelper helper = this.iabHelper;
				helper.logDebug("Disposing.");
				helper.setupDone = false;
				if (helper.serviceConnection != null)
				{
					helper.logDebug("Unbinding from service.");
					if (helper.context != null)
					{
						helper.context.unbindService(helper.serviceConnection);
					}
				}
				helper.disposed = true;
				helper.context = null;
				helper.serviceConnection = null;
				helper.service = null;
				helper.purchaseListener = null;
				this.iabHelper = null;
			}
		}
		catch (Exception e)
		{
			Logger.log(
					new StringBuilder("GooglePay destroy Exception :").append(
							e.getMessage()).toString());
		}
	}
}
