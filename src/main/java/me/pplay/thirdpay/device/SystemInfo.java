/*
 * Process-wide holder of the package, device, network and account details used by the payment
 * code. startCollecting stores a listener and starts an InitThread, which fills the device fields
 * through collectDeviceInfo. The thread then runs requests 1008, 1000 and 1001 in sequence, and
 * their callbacks write the IMSI, operator prefix, PlayMeId and related values straight into this
 * object's fields. The outcome travels back through the handler to the listener: false at the
 * first failure, or true at the end. Getters only read fields, so values set by the chain stay
 * null until the chain reaches them.
 */
package me.pplay.thirdpay.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import me.pplay.thirdpay.PluginServiceImpl;
import me.pplay.thirdpay.log.Logger;

public final class SystemInfo {

   private static SystemInfo sInstance = null;
   /**
    * These fields are package-private so that collectDeviceInfo and the callback classes can write
    * results into them directly.
    */
   String packageHash = null;
   String simSerial = null;
   String imei = null;
   String manufacturer = null;
   String model = null;
   String screenResolution = null;
   String versionCodeString = null;
   String packageName = "";
   int networkType = 0;
   int appVersionCode = 0;
   String operatorPrefix = null;
   String playMeId;
   String language = "";
   String imsi;
   String ownHsman;
   String ownHstype;
   String xplayAgent;
   @SuppressWarnings("unused")
   private int retryCount = 0;
   @SuppressWarnings("unused")
   private int maxRetries = 0;
   @SuppressWarnings("unused")
   private int lastState = -1;
   @SuppressWarnings("unused")
   private int phase = 0;
   boolean mobileDataEnabled = false;
   String osVersion = "";
   String buildIncrement = "";
   String deviceSerial = "";
   String networkName = "";
   Context context;
   NetworkStatusListener listener;
   Handler handler;

   private SystemInfo(Context context) {
      // Handler's no-argument constructor binds to the calling thread's Looper. The first
      // getInstance call must therefore come from a thread that has one, and listener callbacks
      // run on that thread.
      this.handler = new CallbackHandler(this);
      this.context = context;
   }

   public static SystemInfo getInstance(Context ctx) {
      if(sInstance == null) {
    	  Logger.log("getPayLogicCommonUtilInstance null.");
         // Keeps the application context so the singleton holds no activity. The context passed to
         // later calls is ignored.
         sInstance = new SystemInfo(ctx.getApplicationContext());
      }
      return sInstance;
   }

   // Fills in package, device and network details of the given instance.
   static void collectDeviceInfo(SystemInfo info) {
      // Runs on the InitThread before request 1008. packageHash keeps the CRC hash as decimal
      // text.
      info.packageHash = new StringBuilder(String.valueOf(PackageCrc.crc32Hash(info.context.getPackageName()))).toString();
      try {
         PackageInfo packageInfo = info.context.getApplicationContext().getPackageManager()
                 .getPackageInfo(info.context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
         info.versionCodeString = new StringBuilder(String.valueOf(packageInfo.versionCode)).toString();
         info.appVersionCode = packageInfo.versionCode;
         Logger.log("PayLogicCommonUtil init mVercode = " + info.versionCodeString
                 + ", mAppVer = " + info.appVersionCode);
      } catch (Exception e) {
         // A failed package lookup leaves versionCodeString null and appVersionCode 0, but
         // collection continues.
         Logger.logException(e);
         Logger.log("PayLogicCommonUtil exception !!!" + e);
      }

      info.imei = ((TelephonyManager)info.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      // A null IMEI, like a null SIM serial below, becomes an empty string so callers need no null
      // check.
      if(info.imei == null) {
         info.imei = "";
      }

      info.simSerial = SimInfo.getSimSerialNumber(info.context);
      if(info.simSerial == null) {
         info.simSerial = "";
      }

      info.manufacturer = Build.MANUFACTURER;
      info.model = Build.MODEL;
      DisplayMetrics displayMetrics = info.context.getResources().getDisplayMetrics();
      info.screenResolution = new StringBuilder(String.valueOf(displayMetrics.widthPixels)).append("x")
              .append(displayMetrics.heightPixels).toString();
      info.packageName = info.context.getPackageName();

      // networkType codes: 0 means no active connection, 1 means Wi-Fi, and 2 means mobile or any
      // other connection type.
      int type;
      if(!SimInfo.isNetworkConnected(info.context)) {
         type = 0;
      } else {
         NetworkInfo networkInfo = ((ConnectivityManager)info.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                 .getActiveNetworkInfo();
         if(networkInfo == null) {
            type = 0;
         } else {
            int connectionType = networkInfo.getType();
            Logger.log("networkType networkInfo.getExtraInfo() is " + networkInfo.getExtraInfo());
            if(connectionType == ConnectivityManager.TYPE_MOBILE) {
               type = 2;
            } else if(connectionType == ConnectivityManager.TYPE_WIFI) {
               type = 1;
            } else {
               type = 2;
            }

            Logger.log("networkType = " + type);
            Logger.log("networkType subType = " + networkInfo.getSubtype());
         }
      }

      info.networkType = type;
      // Uses GprsManager's reflective check with its fallback, so the value reflects the actual
      // setting only where the hidden method is reachable.
      info.mobileDataEnabled = GprsManager.getInstance(info.context).getMobileDataStatus();
      info.osVersion = Build.VERSION.RELEASE;
      info.buildIncrement = Build.VERSION.INCREMENTAL;
      info.language = Locale.getDefault().getLanguage();
      info.deviceSerial = SimInfo.getDeviceSerial(info.context);
      info.networkName = SimInfo.getNetworkName(info.context);
   }

   public static long getLibVersion() {
      return PluginServiceImpl.version;
   }

   public final String getImsi() {
      return this.imsi;
   }

   /**
    * The listener must be set before the thread starts because the handler reads it when a result
    * arrives. Each call starts a new chain and replaces the listener.
    */
   public final void startCollecting(NetworkStatusListener l) {
      this.listener = l;
      InitThread thread = new InitThread(this);
      thread.start();
   }

   public final String getPlayMeId() {
      return this.playMeId;
   }

   public final String getManufacturer() {
      return this.manufacturer;
   }

   public final String getModel() {
      return this.model;
   }

   public final String getScreenResolution() {
      return this.screenResolution;
   }

   public final String getPackageName() {
      return this.packageName;
   }

   public final int getNetworkType() {
      return this.networkType;
   }

   public final String getVersionCodeString() {
      return this.versionCodeString;
   }

   /**
    * Recomputes the hash from the context instead of parsing packageHash, so it is available even
    * before collection has run.
    */
   public final int getPackageHash() {
      return PackageCrc.crc32Hash(this.context.getPackageName());
   }

   public final int getAppVersionCode() {
      return this.appVersionCode;
   }

   public final String getImei() {
      return this.imei;
   }

   public final String getOperatorPrefix() {
      return this.operatorPrefix;
   }

   public final String getOsVersion() {
      return this.osVersion;
   }

   public final String getLanguage() {
      return this.language;
   }
}
