/*
 * Bound service whose onBind returns null, so binding yields no interface.
 */
package me.pplay.thirdpay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MainService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
