/*
 * Entry point the host calls through PluginService.platEx, where a numeric code selects the
 * operation. Each call checks the bundle and context, ignores bundles other than this plugin,
 * stores the context and records the version code once. Code 1 starts PayLogic, 2 installs a
 * Handler, 3 starts a payment, 5 and 6 return the operator prefix and its currency. All state is
 * static, and paying blocks overlapping payments.
 */
package me.pplay.thirdpay;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import me.pplay.thirdpay.device.SimInfo;
import me.pplay.thirdpay.device.SystemInfo;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.paylogic.PayLogic;
import me.pplay.thirdpayplugin.service.PluginCallBack;
import me.pplay.thirdpayplugin.service.PluginService;

import org.osgi.framework.Bundle;

public final class PluginServiceImpl implements PluginService 
{
	public static PluginCallBack payCallBack = null;
	public static PluginCallBack secondaryCallBack = null;
	public static Context context = null;
	public static HashMap<String, Object> payParams = null;
	/**
	 * Set when a pay request is accepted; this class resets it only when that same request is then
	 * rejected.
	 */
	public static boolean paying = false;
	
	/**
	 * Version code taken from the first bundle that has package info; later calls keep that value.
	 */
	public static int version = 0;
	
	private static boolean paused = false;
	
	@SuppressWarnings("unused")
	private static int stopPush = -1;
	
	@Override
	public Object platEx(Bundle bundle, int code, Context context, Object obj, final PluginCallBack callback)
	{
		Logger.setFileName("me.pplay.thirdpay.txt");
		Logger.log("PluginServiceImp platEx bundle = " + bundle + ", code = " + code + ", context = " + context + ", obj = " + obj + ", callback = " + callback);
		
		// Result -4 reports missing arguments; with a null callback the caller just gets null.
		if (bundle == null || context == null) 
		{
			Logger.log("PluginServiceImp error,bundle == null or context == null");

			if (callback != null)
			{
				callback.result(code, -4);
			}
			return null;
		}
		
		Logger.log("PluginServiceImp getSymbolicName= " + bundle.getSymbolicName() + ", getBundleActivity() = " + bundle.getBundleActivity());
		
		// Calls made for any other bundle return null without reporting a result.
		if (!bundle.getSymbolicName().equals("me.pplay.thirdpay")) 
		{
			return null;
		}
		
		Logger.log("PluginServiceImp version = " + bundle.getVersion() + ", sVersion = " + version);
		
		PluginServiceImpl.context = context;
		
		if (bundle.getPackageInfo() != null)
		{
			if (version != 0)
			{
				Logger.log("PluginServiceImp sVersion exists = " + version);
			}
			else
			{
				version = bundle.getPackageInfo().versionCode;
			}
		}
		else
		{
			Logger.log("PluginServiceImp bundle.getPackageInfo() is null.");
		}
		
		Logger.log("PluginServiceImp sVersion = " + version);
		
		switch (code)
		{
			case 1:
			{
				try
				{
					HashMap<String, Object> params = (HashMap<String, Object>)obj;
					// A startupinfo of "stoppush" sets stopPush to 1; a non-string value throws
					// ClassCastException, which is caught and logged, so startUp still runs.
					if (params != null && params.get("startupinfo") != null && ((String)params.get("startupinfo")).equals("stoppush")) 
					{
						stopPush = 1;
					}
				}
				catch (Exception ex)
				{
					Logger.log("startUp Exception:" + ex.getMessage());
				}
				
				Logger.log("startUp context = " + context + ", sStopPush = " + stopPush);
				
				PayLogic.getInstance().startUp(context, callback);
				
				Logger.log("startUp result = 1");
				
				break;
			}
			case 2:
			{
				Logger.log("PluginServiceImp init");
				
				PayLogic.getInstance();
				// The Handler in obj is passed to PayLogic; the callback is told only about a 0
				// result, and any other result is just logged.
				int result = PayLogic.setHandler((Handler)obj);
				
				Logger.log("PluginServiceImp init result = " + result);
				
				if (result == 0 && callback != null) 
				{
					callback.result(code, result);
				}
				
				break;
			}
			case 3:
			{
				Logger.log("PluginServiceImp sPaying = " + paying);

				// A second pay request made while one is running gets -9 and returns before
				// payCallBack is replaced.
				if (paying)
				{
					Logger.log("PluginServiceImp is sPaying, return.");

					if (callback != null)
					{
						callback.result(code, -9);
						PayLogic.getInstance().sendMsg(-9);
					}
					return null;
				}
				paying = true;
				// The callback is stored before validation, so the -4 and -5 rejections below
				// still leave it as payCallBack.
				payCallBack = callback;
				
				if (obj == null) 
				{
					Logger.log("PluginServiceImp pay error! obj is null.");
					
					if (callback != null) 
					{
						callback.result(code, -4);
						PayLogic.getInstance().sendMsg(-4);
					}

					paying = false;
					return null;
				}
				
				payParams = (HashMap<String, Object>) obj;
				
				// Requests made while the host app is in the background get -5; the status message
				// is sent only when a callback exists.
				if (SimInfo.isAppInBackground(context))
				{
					Logger.log("PluginServiceImp isBackground, return.");

					if (callback != null)
					{
						callback.result(code, -5);
						PayLogic.getInstance().sendMsg(-5);
					}

					paying = false;
					return null;
				}
				
				// paying stays true after this call, and payParams and payCallBack keep this
				// request.
				PayLogic.getInstance().startPay(context, payParams, bundle.getBundleActivity());
				
				break;
			}
			case 5:
			{
				Logger.log("PluginServiceImp getMcc callback.");
				return SystemInfo.getInstance(context).getOperatorPrefix();
			}
			case 6:
			{
				Logger.log("PluginServiceImp getCurrencyUnit callback.");
				
				// The currency is looked up from the operator prefix and falls back to USD when no
				// table entry matches.
				String mcc = SystemInfo.getInstance(context).getOperatorPrefix();
				
				return MccCurrencyTable.getCurrencyUnit(mcc);
			}
			case 16:
			{
				Logger.log("PluginServiceImp 16");
				
				// Clears paused; code 17 and unknown codes only log and return null.
				paused = false;
				break;
			}
			case 17:
			{
				Logger.log("PluginServiceImp 17");
				break;
			}
		}
		
		return null;
	}
}
