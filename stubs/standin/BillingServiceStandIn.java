/*
 * Stand-in for Google Play's in-app billing service (v3), an IInAppBillingService binder. It
 * sells in-app items, but answers unpaid (user canceled) unless setPaid(true) is called; then its
 * BUY_INTENT opens Play's purchase screen, whose result is the intent's own extras
 * (RESPONSE_CODE and INAPP_PURCHASE_DATA). consumePurchase consumes what it sold.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> owned = new ConcurrentHashMap<String, String>();
	private volatile boolean paid = false;
	private int sold = 0;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		if (!paid) {
			answer.putInt("RESPONSE_CODE", 1);
			return answer;
		}
		String token = UUID.randomUUID().toString();
		owned.put(token, sku);
		sold++;
		try {
			JSONObject purchase = new JSONObject().put("orderId", "GPA.standin-" + sold).put("packageName", packageName)
					.put("productId", sku).put("purchaseToken", token).put("developerPayload", developerPayload);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sold, screen, PendingIntent.FLAG_IMMUTABLE));
			answer.putInt("RESPONSE_CODE", 0);
		} catch (Exception e) {
			answer.putInt("RESPONSE_CODE", 6);
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
