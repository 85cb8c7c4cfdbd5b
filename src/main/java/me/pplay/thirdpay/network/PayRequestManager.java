package me.pplay.thirdpay.network;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import me.pplay.thirdpay.AppConfig;
import me.pplay.thirdpay.device.SystemInfo;
import me.pplay.thirdpay.device.UrlSigner;
import me.pplay.thirdpay.util.ConfigManager;
import me.pplay.thirdpay.log.Logger;

/**
 * Builds signed query strings and runs each request on a new thread. Results arrive on the Handler
 * given to the constructor.
 */
public final class PayRequestManager
{
	private Context context;
	Handler handler;
	private String baseUrl = "https://999.pplayms.com/vip/";
	private int port = 8443;
	private String httpsHost;
	private String configuredPort;
	private SystemInfo deviceInfo;
	private ResponseCallback callback;
	private HttpClientHolder httpClientHolder;
	private int requestType;
	private String requestParams;
	private boolean needsBody;
	private byte[] body;
	private static PayRequestManager instance = null;
	
	public PayRequestManager(Context context, Handler handler)
	{
		this.httpsHost = ConfigManager.getInstance().getString("thirdpay", "payhttps", "");
		this.configuredPort = ConfigManager.getInstance().getString("thirdpay", "payport", "");
		this.callback = new ResponseDispatcher(this);
		this.context = context;
		this.handler = handler;
		this.deviceInfo = SystemInfo.getInstance(context);
		// A non-empty "payhttps" setting replaces the whole base URL. Otherwise the host is built
		// from the device's operator prefix.
		if ((this.httpsHost != null) && (!this.httpsHost.equals("")))
			this.baseUrl = this.httpsHost;
		else
			this.baseUrl = ("https://"
					+ this.deviceInfo.getOperatorPrefix() + ".pplayms.com/vip/");

		// An unparsable "payport" is logged, and the default 8443 is kept.
		if ((this.configuredPort != null) && (!this.configuredPort.equals("")))
			try
			{
				this.port = Integer.parseInt(this.configuredPort);
			}
			catch (NumberFormatException localNumberFormatException)
			{
				Logger.log(localNumberFormatException);
			}

		this.httpClientHolder = new HttpClientHolder();
		
		// The most recently constructed manager becomes the static instance.
		instance = this;
	}

	/**
	 * Replays the last dispatched type, query and body. If nothing has been sent yet, this sends
	 * type 0 with a null query.
	 */
	public final void resend()
	{
		dispatchRequest(this.requestType, this.requestParams, this.needsBody,
				this.body);
	}

	private void sendRequest(int paramInt, String paramString)
	{
		dispatchRequest(paramInt, paramString, false, null);
	}

	private void dispatchRequest(int paramInt, String paramString,
			boolean needsBody, byte[] body)
	{
		// Stored before sending so that resend can repeat exactly this request.
		this.requestType = paramInt;
		this.requestParams = paramString;
		this.needsBody = needsBody;
		this.body = body;

		int i = this.requestType;
		String s = this.requestParams;
		String str = "";

		// Types 2 and 26 share the "paynotify" path. Any other type posts to the base URL with
		// only the query appended.
		switch (i)
		{
		case 1:
			str = "pay";
			break;
		case 2:
			str = "paynotify";
			break;
		case 26:
			str = "paynotify";
			break;
		default:
			str = "";
		}

		// Path and query are joined directly: base + "pay" + query for type 1. Any separator
		// between them must come from the query string itself.
		String addr = new StringBuilder(String.valueOf(this.baseUrl))
				.append(str).append(s).toString();
		int port = this.port;
		HttpClientHolder holder = this.httpClientHolder;
		ResponseCallback callback = this.callback;
		(new Thread(new RequestTask(holder, i, callback, addr, port, needsBody,
				body))).start();
	}

	/** 订单状态 上报服务器 */
	public final void sendOrderStatus(int status, int payType,
			String googleProductId, double price, String currency, String id,
			int errorCode, String payId)
	{
		Logger.log("paynetwork start startSendOrderStatus. stauts = " + status
				+ ", payType = " + payType + ", productId = " + googleProductId
				+ ", amount = " + price + ", currency = " + currency
				+ ", orderId = " + id + ", errorCode = " + errorCode
				+ ", payid = " + payId);
		Map localMap = new HashMap();
		localMap.put("paytype", new StringBuilder(String.valueOf(payType))
				.toString());
		localMap.put("orderid", id);
		// A null or empty payId falls back to the package name.
		if ((payId != null) && (!payId.equals("")))
		{
			localMap.put("payid", payId);
		}
		else
		{
			localMap.put("payid", this.deviceInfo.getPackageName());
		}

		localMap.put("paycurrency", currency);
		localMap.put("payamount", new StringBuilder(String.valueOf(price))
				.toString());
		// Status mapping: -3 sends paystatus E plus ordercancel Y, 1 sends O, and anything else
		// sends F.
		if (-3 == status)
		{
			localMap.put("ordercancel", "Y");
			localMap.put("paystatus", "E");
		}
		else if (1 == status)
		{
			localMap.put("paystatus", "O");
		}
		else
		{
			localMap.put("paystatus", "F");
		}

		// The product id is sent only for pay type 10.
		if (10 == payType)
		{
			localMap.put("googleproductid", googleProductId);
		}

		localMap.put("errorcode", new StringBuilder(String.valueOf(errorCode))
				.toString());
		String str = UrlSigner.buildSignedQuery(localMap);

		sendRequest(2, str);
	}

	/**
	 * 支付方式 请求
	 * 
	 * @param paramString1
	 *            ：Money Currencyu
	 * @param paramString2
	 *            ：CP Uid
	 * @param paramBoolean
	 *            ：Google 支付
	 * @param paramString3
	 *            ：CP Key
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void requestPayType(String paramString1, String paramString2,
			boolean paramBoolean, String paramString3)
	{
		Logger.log("paynetwork start startGetPayType. currency = "
				+ paramString1 + ", userid = " + paramString2
				+ ", isgoogleonly = " + paramBoolean + ", reserved = "
				+ paramString3);

		HashMap localHashMap = new HashMap();
		// The amount is always sent as "0".
		localHashMap.put("amount", "0");
		localHashMap.put("currency", paramString1);
		String str = String.valueOf(AppConfig.cpId);
		localHashMap.put("cpid", new StringBuilder(str).toString());
		localHashMap.put("userid", paramString2);
		localHashMap.put("cpkey", paramString3);
		localHashMap.put("isgoogleonly", paramBoolean ? "Y" : "N");
		localHashMap.put("imsi", this.deviceInfo.getImsi());
		localHashMap.put("imei", this.deviceInfo.getImei());
		localHashMap.put("screensize", this.deviceInfo.getScreenResolution());
		localHashMap.put("playmeid", this.deviceInfo.getPlayMeId());
		localHashMap.put("hsman", this.deviceInfo.getManufacturer());
		localHashMap.put("hstype", this.deviceInfo.getModel());
		localHashMap.put("lan", this.deviceInfo.getLanguage2());
		localHashMap.put("appver", this.deviceInfo.getVersionCodeString());
		SystemInfo localSystemInfo = this.deviceInfo;
		String str3 = String.valueOf(SystemInfo.getLibVersion());
		localHashMap.put("playvipver", new StringBuilder(str3).toString());
		localHashMap.put("packagename", this.deviceInfo.getPackageName());
		String str2 = UrlSigner.buildSignedQuery(localHashMap);
		sendRequest(1, str2);
	}

}
