/*
 * Service with no binding interface: onBind always returns null, so clients cannot bind to it.
 */
package me.pplay.thirdpay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayService extends Service 
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
}
