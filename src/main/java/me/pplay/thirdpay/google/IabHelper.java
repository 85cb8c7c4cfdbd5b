/*
 * Drives Play's in-app billing v3 through a bound IInAppBillingService. startSetup binds the
 * service and checks that it sells in-app items, launchPurchaseFlow asks for a buy intent and
 * opens it, handleActivityResult turns the activity's answer into a Purchase for the stored
 * listener, and consumeAsync consumes that purchase. The field service is set only when the
 * connection reports in, so buying or consuming relies on a setup that has already finished with
 * success. Every outcome goes to a listener as an IabResult that carries either Play's response
 * code or one of the class's negative codes.
 */
package me.pplay.thirdpay.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import me.pplay.thirdpay.log.Logger;

/**
 * Talks to Google Play's in-app billing service (v3): setup, one purchase flow and the
 * consumption of what was bought. GooglePay.destroy clears its fields when the pay ends.
 */
public final class IabHelper {
	/**
	 * Play's own response codes are kept apart from this class's codes, which are negative, so a
	 * listener can tell which side a failure came from.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * The request code given to startIntentSenderForResult; handleActivityResult claims only the
	 * results that carry it.
	 */
	static final int REQUEST_CODE = 10001;

	/**
	 * Becomes true only after isBillingSupported answers OK inside onServiceConnected.
	 */
	boolean setupDone = false;
	/**
	 * Checked in onServiceConnected: while it is true, a connection that arrives is ignored and
	 * the setup listener is not called.
	 */
	boolean disposed = false;
	Context context;
	ServiceConnection serviceConnection;
	IInAppBillingService service;
	PurchaseFinishedListener purchaseListener;
	private boolean debugLog = false;

	public IabHelper(Context context, String publicKey) {
		// Stores the application context, which outlives any one activity, for binding and for the
		// package name sent with each billing call.
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging() {
		debugLog = true;
	}

	void logDebug(String msg) {
		if (debugLog) {
			Logger.log("IabHelper: " + msg);
		}
	}

	/** Binds Play's billing service and reports whether it sells in-app items. */
	public void startSetup(final SetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Asks about API version 3 and type inapp. Any answer other than OK ends the
					// setup with that same code, so an answer of 3 reaches the listener as
					// response 3.
					int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (Exception e) {
					listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				setupDone = true;
				listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A false return means no service matched the intent, so the listener hears billing
		// unavailable at once. On true, the answer comes later through onServiceConnected.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Asks Play for the buy screen of sku and opens it; its answer comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, PurchaseFinishedListener listener,
			String extraData) {
		logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
		try {
			// Any exception thrown in this block reaches the listener as
			// IABHELPER_SEND_INTENT_FAILED (-1004), and no screen opens.
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen opens, because Play's answer comes back later through
			// handleActivityResult and needs a listener to report to.
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Logger.logException(e);
			listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** False for another request code; else reports the purchase to the purchase listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		// The result is still claimed when no flow is waiting, so the caller does not hand it on
		// elsewhere.
		if (purchaseListener == null) {
			return true;
		}
		if (data == null) {
			purchaseListener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// An absent RESPONSE_CODE counts as OK. RESULT_OK with no code and purchase JSON gives a
		// Purchase, while RESULT_OK with code 7 reports response 7 and no purchase.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		logDebug("Purchase result " + resultCode + ", response " + response + ", data " + purchaseData);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			// A failure to parse the purchase JSON becomes a bad-response result (-1002) instead
			// of an exception leaving this method.
			try {
				purchaseListener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(purchaseData));
			} catch (Exception e) {
				Logger.logException(e);
				purchaseListener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			purchaseListener.onPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			purchaseListener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			purchaseListener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase on a worker thread and reports on the main thread. */
	public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
		// The handler is bound to the main looper, so the listener runs on the main thread while
		// consumePurchase blocks a worker thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase token tells Play what to consume. Any exception here becomes
					// IABHELPER_REMOTE_EXCEPTION (-1001).
					int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.sku : "Error consuming sku " + purchase.sku);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult consumeResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}
}
