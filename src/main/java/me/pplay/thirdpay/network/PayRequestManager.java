/*
 * Builds and sends the SDK's two server calls: requestPayType collects device and app details, and
 * sendOrderStatus reports a purchase outcome. Both turn their parameter maps into a signed query
 * string that dispatchRequest appends to the base URL and hands to a RequestTask on a new thread.
 * Replies come back through ResponseDispatcher as Messages on the handler given to the
 * constructor. The last request is remembered so resend can repeat it unchanged.
 */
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

public final class PayRequestManager
{
	private Context context;
	Handler handler;
	/**
	 * Default base URL and port; the constructor replaces them with the payhttps and payport
	 * config values when those are non-empty.
	 */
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
		// Without a payhttps value, the host part is built from SystemInfo.getOperatorPrefix().
		if ((this.httpsHost != null) && (!this.httpsHost.equals("")))
			this.baseUrl = this.httpsHost;
		else
			this.baseUrl = ("https://"
					+ this.deviceInfo.getOperatorPrefix() + ".pplayms.com/vip/");

		// A non-numeric payport such as "84x3" is logged, and the default 8443 is kept.
		if ((this.configuredPort != null) && (!this.configuredPort.equals("")))
			try
			{
				this.port = Integer.parseInt(this.configuredPort);
			}
			catch (NumberFormatException e)
			{
				Logger.log(e);
			}

		this.httpClientHolder = new HttpClientHolder();
		
		instance = this;
	}

	/**
	 * Repeats the type, query, body flag and body that dispatchRequest last stored.
	 */
	public final void resend()
	{
		dispatchRequest(this.requestType, this.requestParams, this.needsBody,
				this.body);
	}

	private void sendRequest(int type, String query)
	{
		dispatchRequest(type, query, false, null);
	}

	private void dispatchRequest(int type, String query,
			boolean needsBody, byte[] body)
	{
		// Saved before sending so that resend can replay this exact request.
		this.requestType = type;
		this.requestParams = query;
		this.needsBody = needsBody;
		this.body = body;

		String path = "";

		// Types 2 and 26 share the paynotify path; an unknown type gets no path, so the query
		// follows the base URL directly.
		switch (type)
		{
		case 1:
			path = "pay";
			break;
		case 2:
			path = "paynotify";
			break;
		case 26:
			path = "paynotify";
			break;
		default:
			path = "";
		}

		// For example, type 1 with query q gives baseUrl + "pay" + q. Each call starts its own
		// thread, so requests may run and reply in any order.
		String addr = new StringBuilder(String.valueOf(this.baseUrl))
				.append(path).append(query).toString();
		(new Thread(new RequestTask(this.httpClientHolder, type, this.callback, addr, this.port, needsBody,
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
		Map<String, String> params = new HashMap<String, String>();
		params.put("paytype", String.valueOf(payType));
		params.put("orderid", id);
		// A null or empty payId falls back to the app's package name.
		if ((payId != null) && (!payId.equals("")))
		{
			params.put("payid", payId);
		}
		else
		{
			params.put("payid", this.deviceInfo.getPackageName());
		}

		params.put("paycurrency", currency);
		params.put("payamount", String.valueOf(price));
		// Status -3 marks the order cancelled with paystatus E, status 1 gives O, and any other
		// status gives F.
		if (-3 == status)
		{
			params.put("ordercancel", "Y");
			params.put("paystatus", "E");
		}
		else if (1 == status)
		{
			params.put("paystatus", "O");
		}
		else
		{
			params.put("paystatus", "F");
		}

		// Only pay type 10 sends the product id.
		if (10 == payType)
		{
			params.put("googleproductid", googleProductId);
		}

		params.put("errorcode", String.valueOf(errorCode));

		sendRequest(2, UrlSigner.buildSignedQuery(params));
	}

	/**
	 * 支付方式 请求
	 * 
	 * @param currency
	 *            ：Money Currencyu
	 * @param userId
	 *            ：CP Uid
	 * @param googleOnly
	 *            ：Google 支付
	 * @param reserved
	 *            ：CP Key
	 */
	public final void requestPayType(String currency, String userId,
			boolean googleOnly, String reserved)
	{
		Logger.log("paynetwork start startGetPayType. currency = "
				+ currency + ", userid = " + userId
				+ ", isgoogleonly = " + googleOnly + ", reserved = "
				+ reserved);

		HashMap<String, String> params = new HashMap<String, String>();
		// The amount is always sent as "0" for this query.
		params.put("amount", "0");
		params.put("currency", currency);
		params.put("cpid", String.valueOf(AppConfig.cpId));
		params.put("userid", userId);
		params.put("cpkey", reserved);
		params.put("isgoogleonly", googleOnly ? "Y" : "N");
		params.put("imsi", this.deviceInfo.getImsi());
		params.put("imei", this.deviceInfo.getImei());
		params.put("screensize", this.deviceInfo.getScreenResolution());
		params.put("playmeid", this.deviceInfo.getPlayMeId());
		params.put("hsman", this.deviceInfo.getManufacturer());
		params.put("hstype", this.deviceInfo.getModel());
		params.put("lan", this.deviceInfo.getLanguage());
		params.put("appver", this.deviceInfo.getVersionCodeString());
		params.put("playvipver", String.valueOf(SystemInfo.getLibVersion()));
		params.put("packagename", this.deviceInfo.getPackageName());
		sendRequest(1, UrlSigner.buildSignedQuery(params));
	}

}
