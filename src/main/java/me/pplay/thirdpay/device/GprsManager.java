/*
 * Reads and switches the device's mobile data setting as a process-wide singleton, using hidden
 * ConnectivityManager methods found by reflection. getMobileDataStatus first asks
 * getMobileDataEnabled and, if that call throws, falls back to checking the active network.
 * enableMobileData calls setMobileDataEnabled with true. Reflection failures are logged and turned
 * into a false result rather than thrown.
 */
package me.pplay.thirdpay.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import me.pplay.thirdpay.log.Logger;

public final class GprsManager {

   private static GprsManager sInstance = null;
   private Context context;
   private ConnectivityManager connectivityManager;
   private boolean mobileDataRequested;
   @SuppressWarnings("unused")
   private TelephonyManager telephonyManager;

   private GprsManager(Context context) {
      this.context = context;
      this.mobileDataRequested = false;
      this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
   }

   /**
    * Synchronized so that concurrent first calls build a single instance. The context from the
    * first call is kept and later arguments are ignored.
    */
   public static synchronized GprsManager getInstance(Context ctx) {
      if(sInstance == null) {
         Logger.log( "[GPRSManager]GameBaseGPRSManager getInstance");
         sInstance = new GprsManager(ctx);
      }

      return sInstance;
   }

   /**
    * Looks up a public method with this name taking one boolean and invokes it with true. Any
    * exception, such as the method being absent or the call being refused, makes the result false.
    */
   private boolean setMobileDataByConnectivityManager(String methodName) {
      boolean succeeded = true;
      Logger.log("[GPRSManager]enter setMobileDataByConnectivityManager isEnable=true");
      Class connClass = this.connectivityManager.getClass();
      Class[] paramTypes = new Class[1];
      paramTypes[0] = Boolean.TYPE;

      try {
         Method method = connClass.getMethod(methodName, paramTypes);
         Object[] args = new Object[1];
         args[0] = Boolean.valueOf(true);
         method.invoke(this.connectivityManager, args);
      } catch (Exception e) {
         Logger.logException(e);
         Logger.log( "[GPRSManager]setMobileDataByConnectivityManager Exception:" + e);
         succeeded = false;
      }

      Logger.log("setMobileDataByConnectivityManager ret = " + succeeded);
      return succeeded;
   }

   public final boolean getMobileDataStatus() {
      Boolean isOpen = Boolean.valueOf(false);
      Logger.log("[GPRSManager]enter getMobileDataStatus " + android.os.Build.VERSION.SDK_INT);
      Class connClass = connectivityManager.getClass();

      try {
         Method method = connClass.getMethod("getMobileDataEnabled");
         isOpen = (Boolean) method.invoke(this.connectivityManager);
      } catch (Exception e) {
         NetworkInfo networkInfo;
         Logger.log("[GPRSManager]getMobileDataStatus Exception:" + e);
         Logger.log("[GPRSManager]uyyyyyyyy==" + this.connectivityManager);
         isOpen = Boolean.valueOf(false);
         // In the fallback, the result is true only if a network is active, connected and of
         // mobile type, so a Wi-Fi connection reports false.
         networkInfo = this.connectivityManager.getActiveNetworkInfo();
         Logger.log("[GPRSManager]networkInfo is:" + networkInfo);
         if(networkInfo != null && networkInfo.isConnected()) {
            int type = networkInfo.getType();
            if(type == ConnectivityManager.TYPE_MOBILE) {
               isOpen = Boolean.valueOf(true);
            }
         }
      }
      Logger.log("[GPRSManager]getMobileDataStatus isOpen = " + isOpen);
      return isOpen.booleanValue();
   }

   public final boolean enableMobileData() {
      Logger.log("[GPRSManager]enter setMobileDataEnabled bEnable =true");
      this.mobileDataRequested = false;
      return this.setMobileDataByConnectivityManager("setMobileDataEnabled");
   }
}
