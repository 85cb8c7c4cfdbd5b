/*
 * Singleton that drives one pay session between a host app and the pay screens. startUp runs once
 * to set up networking, a native library, the cp id and startup reporting. startPay parses the
 * partner's order and opens MainActivity in mode 1. startOrderManager then requests pay types, and
 * the replies reach PayHandler. reportPayStatus sends a payment result, and sendMsg ends the
 * session: it posts a query-string result (what 1000) to the handler given to setHandler, then
 * closes the dialogs and MainActivity. PayHandler and the dialog actions share state through
 * package-visible fields.
 */
package me.pplay.thirdpay.paylogic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.pplay.thirdpay.AppConfig;
import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.MccCurrencyTable;
import me.pplay.thirdpay.PluginServiceImpl;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.GprsManager;
import me.pplay.thirdpay.device.SimInfo;
import me.pplay.thirdpay.device.SystemInfo;
import me.pplay.thirdpay.dialog.PopupDialog;
import me.pplay.thirdpay.dialog.ProgressDialog;
import me.pplay.thirdpay.google.GooglePay;
import me.pplay.thirdpay.network.PayRequestManager;
import me.pplay.thirdpayplugin.service.PluginCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayLogic {

	private PayLogic() {
	}

	private static PayLogic mInstance = null;

	/**
	 * The instance is created on the first call and returned by every later call, so state from
	 * startUp and startPay persists between calls.
	 */
	public static PayLogic getInstance() {
		if (mInstance == null) {
			mInstance = new PayLogic();
		}
		return mInstance;
	}

	Context mContext;

	PluginCallBack mCallback;

	/**
	 * startPay sets this context. PayHandler uses it to launch MainActivity, and
	 * NetworkSettingsSpan uses it to open settings.
	 */
	Context mPayContext;
	/**
	 * startPay sets this class name, and startMainActivity reads it, so it must be set before any
	 * launch.
	 */
	private String mMainActivityName;
	PayRequestManager mOrderManager = null;
	/**
	 * Only the callback from the most recent sendOrderStatus is kept. PayHandler runs it on reply
	 * code 2.
	 */
	OrderStatusCallback mOrderStatusCallback;

	public boolean mInitMode = false;
	private boolean mBaseIsInit = false;

	/**
	 * Host handler that receives the what=1000 result strings built in sendMsg. It is static, so
	 * it is shared by all callers and stays until replaced.
	 */
	private static Handler sHandler;
	OrderInfo mPayOrder;

	private ProgressDialog mWaitProgressDialog;
	
	private boolean mCoreLoadResult = false;

	/**
	 * parseRate fills this from the pay-type reply. It stays null until a non-empty rate array
	 * arrives.
	 */
	private List<Rate> mRates = null;

	/**
	 * The no-argument Handler constructor binds this handler to the Looper of the thread that
	 * first calls getInstance. PayRequestManager posts its replies here.
	 */
	private Handler mHandler = new PayHandler(this);

	/**
	 * A null handler returns 0 and keeps the previous one; a stored handler returns 1.
	 */
	public static int setHandler(Handler handler) {
		Logger.log("init Handler = " + handler);
		if (handler == null) {
			Logger.log("init error, handler is null.");
			return 0;
		}
		sHandler = handler;
		return 1;
	}

	/** Reads the cp id from the "cpid.cfg" asset, 0 if it cannot be read. */
	private static int getCpId(Context context) {
		// The whole asset is parsed as one int. Content with a trailing newline, such as "12\n",
		// makes parseInt throw, and 0 is then returned. On success AppConfig.cpId is also set
		// here.
		int id = 0;
		Logger.log("getCpId start."+ "context = " + context + ", defaultId = " + id);
		try {
			InputStream in = context.getAssets().open("cpid.cfg");
			Logger.log("getCpId in = " + in);
			if (in != null) {
				int len = in.available();
				Logger.log("getCpId length = " + len);
				byte[] buffer = new byte[len];
				in.read(buffer);
				in.close();

				String tmp = new String(buffer);
				Logger.log("getCpId tmp = " + tmp);
				id = Integer.parseInt(tmp);
				Logger.log("getCpId get it!");
				
				AppConfig.cpId = id;
			}
		} catch (Exception e) {
			Logger.error(e);
			Logger.log("getCpId Exception." + e.getMessage());
		}
		
		Logger.log("getCpId id = " + id);
		return id;
	}

	public final int startUp(Context context, PluginCallBack callback) {
		Logger.log("startUp start. mInitMode = " + mInitMode + ", context = " + context + ", callback = " + callback);
		int state = 1;

		// A non-null mContext means startUp already ran. The call then does nothing and still
		// returns 1.
		if (mContext != null) {
			Logger.log("startUp. playvip is running.");

		} else {
			mCallback = callback;
			// When the device is offline, GprsManager tries to turn on mobile data before the rest
			// of the setup.
			if (!SimInfo.isNetworkConnected(context)) {
				Logger.log("startUp setMobileDataEnabled ret = " + GprsManager.getInstance(context).enableMobileData());
			}
			mContext = context;
			mInitMode = true;
			Logger.log("startUp. mBaseIsInit = " + mBaseIsInit);
			// mBaseIsInit makes RequestDispatcher initialise only once per process.
			if (!mBaseIsInit) {
				RequestDispatcher.getInstance().init(PluginServiceImpl.context);
				mBaseIsInit = true;
			}

			if (!mCoreLoadResult) {
				// A failed load is only logged: startUp carries on and mCoreLoadResult stays
				// false.
				try {
					System.loadLibrary("playVipAes");
					mCoreLoadResult = true;
				} catch (UnsatisfiedLinkError e) {
					Logger.log("startUp load so UnsatisfiedLinkError: "+ e.getMessage());
				} catch (Exception e) {
					Logger.log("startUp load so Exception:"+ e.getMessage());
				}	
			}

			Logger.log("startUp SharedLibraryLoader.loadLibrary mCoreLoadResult = " + mCoreLoadResult);
			AppConfig.cpId = getCpId(context);
			Logger.log("startUp Global.sCpId = " + AppConfig.cpId);

			SystemInfo sys = SystemInfo.getInstance(mContext);

			// Network status arrives later through StartupNetworkListener, which starts the update
			// and the startup upload.
			sys.startCollecting(new StartupNetworkListener(this));

		}
		return state;
	}

	/**
	 * startPay uses mode 1 with an empty url and key, and PayHandler uses mode 2 with the url from
	 * the pay-type reply. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
	 * Activity.
	 */
	final void startMainActivity(Context context, String url, String googleKey, int pluginPayMode) {
		Logger.log("startMainActivity context = " + context + ", url = " + url + ", googleKey = " + googleKey + ", mode = " + pluginPayMode);
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("googlekey", googleKey);
		intent.putExtra("mode", pluginPayMode);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setClassName(context, mMainActivityName);

		context.startActivity(intent);

		return;
	}

	private void parseOrderInfo(HashMap<String, Object> orderinfo) {
		// A new OrderInfo replaces any earlier order, so tradeCode and the other reply fields are
		// unset until the next pay-type reply.
		mPayOrder = new OrderInfo();

		// A missing merchantid throws NullPointerException, and a missing orderinfo throws at
		// split. startPay catches either one and reports state 0.
		int merchantId = ((Integer) orderinfo.get("merchantid")).intValue();
		String orderInfoStr = (String) orderinfo.get("orderinfo");
		
		SystemInfo sys = SystemInfo.getInstance(mContext);
		String prefix = sys.getOperatorPrefix();
		Logger.log("getOrderInfo merchantId = " + merchantId + ", orderinfo = " + orderInfoStr);

		mPayOrder.cpId = AppConfig.cpId;

		// The pay currency comes from a lookup on the operator prefix, apart from the partner's
		// currency key.
		mPayOrder.currency = MccCurrencyTable.getCurrencyUnit(prefix);
		// The millisecond time is taken modulo Integer.MAX_VALUE, so the code always fits a
		// non-negative int.
		mPayOrder.orderCode = ("" + System.currentTimeMillis() % Integer.MAX_VALUE);

		// orderinfo is a query string of key=value pairs separated by '&'
		String[] paramLists = orderInfoStr.split("&");
		for (String entry: paramLists) {
			// Keys are matched case-sensitively and unknown keys are ignored. A value containing
			// '=' is cut at that '='; an empty value stays empty, and a segment without '=' is
			// skipped.
			String[] records = entry.split("=", -1);
			if (records.length < 2) {
				continue;
			}
			Logger.log(records[0] + "=" + records[1]);
			if (records[0].equals("price")) {
				// A non-numeric price, channelid, productid or googleonly throws
				// NumberFormatException up to startPay.
				mPayOrder.price = Integer.parseInt(records[1]);
			} else if (records[0].equals("channelid")) {
				mPayOrder.cpChannel = Integer.parseInt(records[1]);
			} else if (records[0].equals("productid")) {
				mPayOrder.productId = Integer.parseInt(records[1]);
			} else if (records[0].equals("reserved")) {
				mPayOrder.reserved = records[1];
			} else if (records[0].equals("notifyurl")) {
				mPayOrder.notifyUrl = records[1];
			} else if (records[0].equals("currency")) {
				mPayOrder.cpCurrency = records[1];
			} else if (records[0].equals("userid")) {
				mPayOrder.userId = records[1];
			} else if (records[0].equals("googleonly")) {
				// For example, googleonly=1 gives true, while googleonly=0 or -1 gives false.
				mPayOrder.googleOnly = Integer.parseInt(records[1]) > 0;
			}
		}

		Logger.log("getOrderInfo productId = " + mPayOrder.productId + ", cpChannel = " + mPayOrder.cpChannel
				+ ", price = " + mPayOrder.price + ", cpId = " + mPayOrder.cpId + ", currency = " + mPayOrder.currency
				+ ", tradeCode = " + mPayOrder.tradeCode + ", orderCode = " + mPayOrder.orderCode
				+ ", reserved = " + mPayOrder.reserved + ", notifyUrl = " + mPayOrder.notifyUrl 
				+ ", currency = " + mPayOrder.cpCurrency + ", userid = " + mPayOrder.userId + ", googleOnly = " + mPayOrder.googleOnly);
	}

	/**
	 * Each "rate" entry goes into a Rate: usd holds "usd", ratio holds "radio", currency holds
	 * the currency code. An empty array keeps the previous mRates. An error part way
	 * through keeps the entries added so far.
	 */
	void parseRate(JSONObject jsonObj) {
		Logger.log("getRate jsonObj = " + jsonObj);
		try {
			JSONArray rate = jsonObj.getJSONArray("rate");
			Logger.log("getRate rate = " + rate);

			int len = rate.length();
			Logger.log("getRate len = " + len);
			if ((rate != null) && (len > 0)) {
				// A new list replaces the old one, so rates from different replies never mix.
				mRates = new ArrayList<Rate>();
				for (int i = 0; i < rate.length(); i++) {
					JSONObject js = rate.getJSONObject(i);
					if (null != js) {
						Rate entry = new Rate();
						if (js.has("usd")) {
							entry.usd = js.getDouble("usd");
						}
						if (js.has("radio")) {
							entry.ratio = js.getDouble("radio");
						}
						if (js.has("currency")) {
							entry.currency = js.getString("currency");
						}
						mRates.add(entry);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		Logger.log("getRate end");
	}

	/** Converts the price from the pay currency into the partner's currency using the USD rates. */
	private double exchangeCurrency(double srcPrice) {
		Logger.log("exchangeCurrency srcPirce = " + srcPrice);
		Rate payCurrencyRate = null;
		Rate cpCurrencyRate = null;
		double price = srcPrice;
		try {
			Logger.log("exchangeCurrency mPayOrder.currency = " + mPayOrder.currency + ", mPayOrder.cpCurrency = " + mPayOrder.cpCurrency);
			// A zero price or equal currencies skip conversion and return srcPrice as is. A null
			// mRates or a null currency throws inside the try, and the catch then returns srcPrice
			// too.
			if ((0.0 != srcPrice) && (!mPayOrder.currency.equals(mPayOrder.cpCurrency))) {
				for (Rate rate : mRates) {
					// From USD, multiply by the partner currency's ratio ("radio").
					if (mPayOrder.currency.equals("USD")) {
						if (rate.currency.equals(mPayOrder.cpCurrency)) {
							// For example, srcPrice 10 going to a partner currency whose ratio is
							// 0.9 gives 9.
							price = srcPrice * rate.ratio;
							Logger.log("exchangeCurrency get! currency is usd.price = "+ price);
							break;
						}
					} else if (mPayOrder.cpCurrency.equals("USD")) {
						if (rate.currency.equals(mPayOrder.currency)) {
							// For example, 10 in a pay currency whose usd is 1.1 gives 11 USD.
							price = srcPrice * rate.usd;
							Logger.log("exchangeCurrency get! cpcurrency is usd.price = "+ price);
							break;
						}
					} else if (rate.currency.equals(mPayOrder.cpCurrency)) {
						cpCurrencyRate = rate;
						if (null != payCurrencyRate) {
							break;
						}
					} else if (rate.currency.equals(mPayOrder.currency)) {
						payCurrencyRate = rate;
						if (null != cpCurrencyRate) {
							break;
						}
					}
				}
				// neither currency is USD: convert through USD
				if ((null != payCurrencyRate) && (null != cpCurrencyRate)) {
					// For example, 10 in a currency with usd 1.1, going to one with ratio 150,
					// gives 10 × 1.1 × 150 = 1650. If either rate is missing, price stays
					// srcPrice.
					price = srcPrice * payCurrencyRate.usd * cpCurrencyRate.ratio;
					Logger.log("exchangeCurrency get! both aren't usd.price = "+ price);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		Logger.log("exchangeCurrency end. price = " + price);
		return price;
	}

	public final int startPay(Context context, HashMap<String, Object> orderinfo, String mainActivityName) {

		int state = 1;

		Logger.log("startPay context = " + context + ", mainActivityName = " + mainActivityName + ", map = " + orderinfo);
		// These must be set before startMainActivity, which reads mMainActivityName, and before
		// PayHandler reads mPayContext.
		mPayContext = context;
		mMainActivityName = mainActivityName;

		// A parse error is reported to the host at once through sendMsg(0) and returned as 0, and
		// MainActivity is not started.
		try {
			parseOrderInfo(orderinfo);
		} catch (Exception e) {
			Logger.error(e);
			state = 0;
			sendMsg(state);
			return state;
		}
		// The url and key are empty here. PayHandler supplies the url later, after the pay-type
		// reply.
		startMainActivity(context, "", "", 1);
		return state;
	}

	final void showWaitProgressDialog(Context context) {
		Logger.log("showWaitProgressDialog mWaitProgressDialog = " + mWaitProgressDialog);
		// The dialog is fetched lazily, and dismissWaitProgressDialog clears it, so each show
		// after a dismiss fetches it again.
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = ProgressDialog.getInstance();
		}
		mWaitProgressDialog.show(context);
	}

	final void dismissWaitProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
			mWaitProgressDialog = null;
		}
	}

	/**
	 * A finished payment is reported as status 1 with error code 0. The wait dialog stays open
	 * until PayHandler gets reply code 2.
	 */
	public final void reportPayStatus(Context context, int pay_type, String product_id, double pay_price, String currency, String payId, OrderStatusCallback callback) {

		Logger.log("sendOrderStatus context = " + context + ", stauts = " + 1 + ", payType = " + pay_type + ", productId = " + product_id + ", amount = " + pay_price
				+ ", currency = " + currency + ", payid = " + payId
				+ ", errorCode = " + 0);
		showWaitProgressDialog(context);

		sendOrderStatus(1, pay_type, product_id, pay_price, currency, 0,
				payId, callback);

		return;
	}

	public final void sendOrderStatus(int status, int pay_type, String product_id, double pay_price, String currency, int error_code,
			String payId, OrderStatusCallback callback) {
		Logger.log("sendOrderStatus stauts = " + status + ", payType = " + pay_type + ", productId = " + product_id + ", amount = " + pay_price
				+ ", currency = " + currency + ", payid = " + payId
				+ ", errorCode = " + error_code);

		mOrderStatusCallback = callback;
		// startPay and startOrderManager must have run first, because mPayOrder and mOrderManager
		// are used. tradeCode comes from the pay-type reply.
		mOrderManager.sendOrderStatus(status, pay_type, product_id, pay_price, currency, mPayOrder.tradeCode, error_code, payId);
	}

	public final OrderInfo getPayOrder() {
		return mPayOrder;
	}

	public final void startOrderManager(Context context) {
		showWaitProgressDialog(context);
		// Each call builds a new PayRequestManager wired to mHandler, so replies come to
		// PayHandler. The retry actions resend through whichever manager is current.
		mOrderManager = new PayRequestManager(context, mHandler);
		mOrderManager.requestPayType(mPayOrder.cpCurrency, mPayOrder.userId, mPayOrder.googleOnly, mPayOrder.reserved);
		return;
	}

	public final void sendMsg(int status) {
		Logger.log("sendMsg status = " + status);
		int state = 0;
		String reserved = "";
		double price = 0.0;
		String currency = "";
		String userid = "";

		// Status -3 maps to -3 and 1 maps to 1. Every other value, including -1 and -2, maps to 0.
		switch (status) {
		case -3:
			state = -3;
			break;
		case 1:
			state = 1;
			break;
		case -1:
		case -2:
		default:
			state = 0;
		}

		// With no order, reserved, currency and userid stay empty and the price stays 0.0.
		if (mPayOrder != null) {
			reserved = mPayOrder.reserved;
			currency = mPayOrder.cpCurrency;
			userid = mPayOrder.userId;

			// Only a successful payment of pay type 10 (Google Play) is converted into the partner
			// currency; otherwise the amount is sent as is.
			if ((1 == status) && (10 == mPayOrder.payType)) {
				price = exchangeCurrency(mPayOrder.amount);
			} else {
				price = mPayOrder.amount;
			}
		}

		Message msg = new Message();
		// e.g. "msg_code=100&pay_status=1&pay_price=7.0&error_code=0&currency=USD". Reserved,
		// currency and userid are added only when non-empty.
		String result = "msg_code=100&pay_status=" + state + "&pay_price="
				+ price + "&error_code=0";

		msg.what = 1000;

		if (reserved != null && !reserved.equals("")) {
			result += "&reserved=" + reserved;
		}
		
		if (currency != null && !currency.equals("")) {
			result += "&currency=" + currency;
		}		

		if (userid != null && !userid.equals("")) {
			result += "&userid=" + userid;
		}

		msg.obj = result;
		Logger.log("sendMsg msg:" + msg);
		Logger.log("sendMsg sHandler = " + sHandler);
		if (null != sHandler) {
			sHandler.sendMessage(msg);
		} else {
			Logger.log("sendMsg sHandler is null.");
		}

		// Teardown runs whether or not sHandler was set: the paying flag is cleared, GooglePay is
		// destroyed and both dialogs are closed.
		PluginServiceImpl.paying = false;
		GooglePay.getInstance().destroy();
		PopupDialog.getInstance().dismiss();
		dismissWaitProgressDialog();

		try {
			MainActivity m = MainActivity.getInstance();
			Logger.log("sendMsg m = " + m);
			// A running MainActivity is asked to close through message 4 on its handler. If it has
			// no handler, it is finished directly.
			if (m != null) {
				Handler h = m.getHandler();
				Logger.log("sendMsg h = " + h);
				if (h != null) {
					h.sendEmptyMessage(4);
				} else {
					m.finish();
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

}
