/*
 * Handles PayRequestManager replies for PayLogic on the handler's thread, switching on
 * message.what. Code 1 carries the pay-type JSON: its fields fill PayLogic.mPayOrder and
 * AppConfig, and a non-empty url opens the pay page in MainActivity. Code 2 ends an order status
 * report by closing the wait dialog and running the stored OrderStatusCallback. Codes -1 and -2
 * show a retry/cancel dialog whose text depends on connectivity. In both dialogs, retry calls
 * resend on the request manager and cancel ends the flow through PayLogic.sendMsg(-3).
 */
package me.pplay.thirdpay.paylogic;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;

import org.json.JSONObject;

import me.pplay.thirdpay.AppConfig;
import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.R;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.SimInfo;
import me.pplay.thirdpay.dialog.PopupDialog;

final class PayHandler extends Handler {

	final PayLogic payLogic;

	PayHandler(PayLogic payLogic) {
		this.payLogic = payLogic;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		Logger.log("PayLogic handleMessage msg.what = " + message.what);
		switch (message.what) {
		case 2:
			Logger.log("onResponseOrderStaus obj = " + message.obj);
			// This is the reply to sendOrderStatus: the wait dialog that reportPayStatus showed is
			// closed, then the callback kept by sendOrderStatus runs if one was given.
			payLogic.dismissWaitProgressDialog();
			
			if (payLogic.mOrderStatusCallback != null) {
				payLogic.mOrderStatusCallback.onFinished();
			}

			break;
		case -1:
		case -2:
			Logger.log("mPayNetworkhandler NETWORK_RESULT_SERVER_ERROR || NETWORK_RESULT_CONNECT_ERROR");
			String hint = "";

			// Connectivity picks the dialog text: an offline device gets the network-settings
			// prompt, and a connected one gets the service-busy text.
			boolean isAccessNetwork = SimInfo.isNetworkConnected(payLogic.mPayContext);
			Logger.log("showErrorDiag errorMsg = " + hint + ", isAccessNetwork = " + isAccessNetwork);
			PopupDialog dialog = null;
			if ((hint != null) && (!hint.equals(""))) {
				dialog = PopupDialog.getInstance();
				dialog.setButtonContent(MainActivity.getInstance(), "", hint,
						AppConfig.payContext.getString(R.string.retry),
						AppConfig.payContext.getString(R.string.cancel));
			} else if (!isAccessNetwork) {
				String message_string = AppConfig.payContext
						.getString(R.string.set_network);

				// the bracketed part of the text opens the network settings
				Spannable span = new SpannableString(message_string);
				int start = 0;
				int end = 0;
				// For example, with "Open [Settings]" start is 5 and end is 14. The blue span
				// covers 5 to 15, so both brackets are blue. The click span covers 6 to 14, only
				// the word inside. Full-width brackets are handled the same way.
				if (message_string.contains("[")) {
					start = message_string.indexOf("[");
					end = message_string.indexOf("]");
				} else if (message_string.contains("【")) {
					start = message_string.indexOf("【");
					end = message_string.indexOf("】");
				}

				span.setSpan(new ForegroundColorSpan(Color.BLUE), start,
						end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				span.setSpan(new NetworkSettingsSpan(payLogic), start + 1,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				dialog = PopupDialog.getInstance();
				dialog.setSpannableContent(MainActivity.getInstance(), "", span,
						AppConfig.payContext.getString(R.string.retry),
						AppConfig.payContext.getString(R.string.cancel));
			} else {
				String serviceBusyStr = AppConfig.payContext
						.getString(R.string.service_busy);
				dialog = PopupDialog.getInstance();
				dialog.setButtonContent(MainActivity.getInstance(), "", serviceBusyStr,
						AppConfig.payContext.getString(R.string.retry),
						AppConfig.payContext.getString(R.string.cancel));
			}

			// The shared PopupDialog gets its listeners after show. OK calls resend on
			// mOrderManager and cancel reports -3.
			dialog.show();
			dialog.setOkListener(new RetryOrderAction(payLogic));
			dialog.setCancelListener(new CancelOrderAction(payLogic));

			break;
		case 1:
			boolean showError = false;
			String errorString = null;
			Logger.log("onResponsePayType obj = " + message.obj);
			try {
				// An obj that is not a JSONObject throws ClassCastException here, and a bad field
				// throws JSONException. Both land in the catch, which shows the service-busy
				// dialog.
				JSONObject jsonObj = (JSONObject) message.obj;
				String url = "";
				if(jsonObj.has("url")) {
					url = jsonObj.getString("url");
					// url starts as "" and stays so when the key is absent, which leads to the
					// not_support dialog below.
					AppConfig.payUrl = url;
				}
				
				if(jsonObj.has("orderid")) {
					// PayLogic.sendOrderStatus later sends this tradeCode with each order status
					// report.
					payLogic.mPayOrder.tradeCode = jsonObj.getString("orderid");
				}
				
				if(jsonObj.has("googlekey")) {
					payLogic.mPayOrder.googleKey = jsonObj.getString("googlekey"); 
					AppConfig.googleKey = payLogic.mPayOrder.googleKey;
				}

				if(jsonObj.has("rate")) {
					payLogic.mPayOrder.rate = jsonObj.getString("rate"); 
					// rate is kept as its string form, and parseRate separately reads it as a JSON
					// array into the rate list that exchangeCurrency uses.
					payLogic.parseRate(jsonObj);
				}
				
				if(jsonObj.has("issinglepay")) {
					String value = jsonObj.getString("issinglepay");
					// Only the exact value "Y" gives 1 and any other value gives 0. A missing key
					// leaves singlePay unchanged.
					if((value != null) && (value.equals("Y"))) {
						payLogic.mPayOrder.singlePay = 1;
					} else {
						payLogic.mPayOrder.singlePay = 0;
					}
				}
				
				Logger.log("onResponsePayType url = " + url + ", orderId = " + payLogic.mPayOrder.tradeCode + ", googlekey = " + payLogic.mPayOrder.googleKey + ", rate = " + payLogic.mPayOrder.rate + ", single = " + payLogic.mPayOrder.singlePay);

				if ((url == null) || (url.equals(""))) {
					Logger.log("onResponsePayType url is null!");
					errorString = AppConfig.payContext.getString(R.string.not_support);
					showError = true;
				} else {
					payLogic.dismissWaitProgressDialog();

					MainActivity m = MainActivity.getInstance();
					Logger.log("onResponsePayType m = " + m);
					// A running MainActivity with a handler gets message 2 carrying url and
					// googlekey, and the method returns. Otherwise a new MainActivity is started
					// in mode 2 with the same values.
					if (m != null) {
						Handler h = m.getHandler();
						Logger.log("onResponsePayType h = " + h);
						if (h != null) {
							Message tmp = new Message();
							tmp.what = 2;

							HashMap<String, String> map = new HashMap<String, String>();
							map.put("url", url);
							map.put("googlekey", payLogic.mPayOrder.googleKey);

							tmp.obj = map;
							h.sendMessage(tmp);
							return;
						} 
					}
					
					payLogic.startMainActivity(payLogic.mPayContext, url, payLogic.mPayOrder.googleKey, 2);
				}
			} catch (Exception e) {
				Logger.error(e);
				errorString = AppConfig.payContext.getString(R.string.service_busy);
				showError = true;
			}
			// Both the empty-url and the exception paths end here. Their dialog retries through
			// RetryPayAction and cancels through CancelPayAction.
			if (showError) {
				Logger.log("onResponsePayType PopupDialog show. Global.sPayContext = " + AppConfig.payContext);
				PopupDialog errorDialog = PopupDialog.getInstance();
				errorDialog.setButtonContent(MainActivity.getInstance(), "", errorString,
						AppConfig.payContext.getString(R.string.retry),
						AppConfig.payContext.getString(R.string.cancel));

				errorDialog.show();

				errorDialog.setOkListener(new RetryPayAction(payLogic));
				errorDialog.setCancelListener(new CancelPayAction(payLogic));
			}
			break;
		default:
			Logger.log("PayLogic handleMessage default.");
			break;
		}
	}
}
