package me.pplay.thirdpay.request;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import me.pplay.android.playmeid.DES;
import me.pplay.android.playmeid.PlayMeId;
import me.pplay.thirdpay.device.SimInfo;
import me.pplay.thirdpay.log.Logger;

/**
 * Answers the device requests of the start-up chain. Each answer comes through a Handler on the
 * calling thread's Looper: 1008 the network state, 1000 the IMSI, 1001 the PlayMe id. Code 0 is
 * success; any other code comes with a null result.
 */
public final class RequestDispatcher {
	private static RequestDispatcher instance = null;
	private Context context;

	public static synchronized RequestDispatcher getInstance() {
		if (instance == null) {
			instance = new RequestDispatcher();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void request(final int type, Object param, final ResponseCallback callback) {
		long code = 1;
		Object result = null;
		try {
			switch (type) {
			case 1008:
				code = SimInfo.isNetworkConnected(context) ? 0 : 1;
				break;
			case 1000:
				String imsi = SimInfo.getPhoneImsi(context);
				if (imsi != null && !imsi.equals("")) {
					code = 0;
					result = imsi;
				}
				break;
			case 1001:
				String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				result = DES.encryptDES((imei == null ? "" : imei) + "&" + Build.MANUFACTURER + "&" + Build.MODEL, PlayMeId.key);
				code = 0;
				break;
			default:
				Logger.log("RequestDispatcher unknown request " + type);
			}
		} catch (Exception e) {
			Logger.logException(e);
			code = 1;
			result = null;
		}
		final long answerCode = code;
		final Object answer = result;
		new Handler(Looper.myLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(answerCode, answer);
			}
		});
	}

	/** The X-play-agent text: manufacturer, model, Android release and package name. */
	public String getAgent() {
		return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/"
				+ (context != null ? context.getPackageName() : "");
	}
}
