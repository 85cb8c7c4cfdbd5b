/*
 * Reads SIM, network and device identity through the telephony, connectivity and activity
 * services, and reaches vendor telephony methods and hidden services by reflection. Slot
 * resolution is layered: getMainCardIndex tries three vendor probes and then matches the default
 * subscriber id against the per-slot IMSI lookup in getImsiForCard. isDualSim and
 * getSecondCardIndex build on these, and the public operator and IMSI getters combine them with
 * plain TelephonyManager calls as a fallback. Most failures are logged and turned into -1, null or
 * an empty string rather than thrown. The main IMSI is kept in a static field after a successful
 * lookup.
 */
package me.pplay.thirdpay.device;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

import me.pplay.thirdpay.log.Logger;

public final class SimInfo {
    private static DisplayMetrics displayMetrics = null;
    private static int simIndex = 0;
    private static DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
    /**
     * Only assigned by getPhoneImsi; a null result leaves it null, so the lookup is retried on the
     * next call.
     */
    private static String cachedImsi = null;

    /**
     * Third vendor probe in getMainCardIndex; any failure, including a missing method or a null
     * result that cannot be unboxed, leaves the -1 sentinel.
     */
    private static int getSmsSubscriptionIndex() {
        int index = -1;
        try {
            Class<?> smsManagerCls = Class.forName("android.telephony.SmsManager");
            Method getDefault = smsManagerCls.getDeclaredMethod("getDefault");
            getDefault.setAccessible(true);
            Object smsManager = getDefault.invoke(null);
            Method getPreferredSmsSubscription = smsManagerCls.getDeclaredMethod("getPreferredSmsSubscription");
            getPreferredSmsSubscription.setAccessible(true);
            Object ret = getPreferredSmsSubscription.invoke(smsManager);
            Logger.log("getGaotong ret = " + ret);
            index = (Integer)ret;
        } catch (Exception e) {
            Logger.log("getGaotong Exception = " + e);
        }
        return index;
    }

    /**
     * Slot 1 asks the hidden service manager for a second subscriber-info service and slot 0 for
     * the default one; any other index is treated like slot 0.
     */
    private static String getImsiForCard(int cardIndex) {
    	Logger.log("enter getSubscriberId cardIndex = " + cardIndex);
    	String imsi = null;
    	String serviceName = cardIndex == 1 ? "iphonesubinfo2" : "iphonesubinfo";
    	try {
    		Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
    		Method getService = serviceManagerClass.getDeclaredMethod("getService", new Class[]{String.class});
    		getService.setAccessible(true);
    		Object obj = getService.invoke(null, new Object[]{serviceName});
    		// Some devices register the second slot under an alternative service name, so slot 1
    		// gets one retry before giving up.
    		if (obj == null && cardIndex == 1)
    			obj = getService.invoke(null, new Object[]{"iphonesubinfo1"});
    		if (obj != null) {
    			Class<?> iPhoneSubInfoStub = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
    			Method asInterface = iPhoneSubInfoStub.getDeclaredMethod("asInterface", new Class[]{IBinder.class});
    			asInterface.setAccessible(true);
    			Object returnObj = asInterface.invoke(null, new Object[]{obj});
				// If asInterface returned null, this throws a NullPointerException, which the
				// catch turns into a null IMSI.
				Method getSubscriberId = returnObj.getClass().getMethod("getSubscriberId");
				imsi = (String)getSubscriberId.invoke(returnObj);
    		}
    	} catch (Exception e) {
    		Logger.log("enter getSubscriberId error:" + e.getMessage());
		}
    	return imsi;
    }
    
    public static boolean isNetworkConnected(Context c) {
    	ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// True only when an active network exists and reports itself available; no active network
    	// gives false.
    	boolean isConn = cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
    	Logger.log("isConn = " + isConn);
    	return isConn;
    }
    
    public static void openWirelessSettings(Context context) {
        Intent intent;
        // Above Gingerbread MR1 the public settings action is used; older releases open the
        // settings app's wireless screen by explicit component.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        } else {
            intent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_VIEW);
        }
        // The pay context may be the host's application context, as for the pay screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    // Dual SIM when both slots report a subscriber id.
    private static boolean isDualSim() {
    	boolean isDualMode;
    	String imsi1 = getImsiForCard(0);
    	String imsi2 = getImsiForCard(1);
    	Logger.log("enter isDualMode imsi1 = " + imsi1 + " imsi2 = " + imsi2);
    	// An empty string from either slot still counts as present; only null marks a slot as
    	// missing.
    	if ((imsi1 != null) && (imsi2 != null)) {
    		isDualMode = true;
    		Logger.log("isDualMode!");
    	} else {
    		isDualMode = false;
    	}
    	return isDualMode;
    }
    
    public static boolean isAppInBackground(Context context) {
    	boolean isBackground = false;
    	try {
	    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    	List<ActivityManager.RunningAppProcessInfo> runningAppPList = am.getRunningAppProcesses();
	    	// If the package's process is not in the list, the loop ends without a match and the
	    	// result stays false.
	    	for (ActivityManager.RunningAppProcessInfo info : runningAppPList) {
	    		if (info.processName.equals(context.getPackageName())) {
	    			Logger.log("isBackground importance = " + info.importance);
	    			// Any importance other than foreground, including visible or service, counts
	    			// as background.
	    			if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	    				Logger.log("isBackground == true - " + info.processName);
	    				isBackground = true;
	    			} else {
	    				isBackground = false;
	    			}
	    			break;
	    		}
	    	}
    	} catch (Exception e) {
    		Logger.log(e);
    		Logger.log("isBackground exception:" + e);
    		// When the process list cannot be read (for example a null list throwing on
    		// iteration), the app is assumed to be in the background.
    		isBackground = true;
    	}
    	return isBackground;
    }
    
    public static String getSimSerialNumber(Context context) {
    	try {
    		return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
    	} catch (Exception e) {
    		Logger.log("getSimSerialNumber Exception : " + e.getMessage());
    		return null;
    	}
    }
    
    public static String getDeviceSerial(Context context) {
    	return Build.SERIAL;
    }
    
    public static String getNetworkName(Context context) {
    	try {
    		return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    	} catch (Exception e) {
    		Logger.log("getNetworkName Exception : " + e.getMessage());
    		return null;
    	}
    }
    
    /**
     * Returns the main card IMSI, cached after the first lookup.
     */
    public static String getPhoneImsi(Context context) {
    	Logger.log("getPhoneImsi start. sImsi = " + cachedImsi);
    	// The main-card lookup performs several reflective calls and binder queries, so it is done
    	// once and reused while it keeps returning a value.
    	if (cachedImsi == null) {
	    	try {
	    		cachedImsi = getMainCardImsi(context);
	    	} catch (Exception e) {
	    		Logger.log("getPhoneImsi " + e.getMessage());
	    	}
    	}
    	Logger.log("getPhoneImsi end. mImsi = " + cachedImsi);
    	return cachedImsi;
    }
    
    public static String getMainCardSimOperator(Context context) {
		Logger.log("getMainCardSimOperator start. context = " + context);
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		String plmn = null;
    	try {
			// getMainCardIndex can throw if the subscriber id cannot be read; the catch then
			// leaves plmn null so the plain operator below is used.
			int index = getMainCardIndex(context);
			Logger.log("getMainCardSimOperator index = " + index);
			if (index != -1) {
				// Vendor per-slot operator method; on devices without it the exception skips
				// straight to the single-SIM fallback.
				Method getSimOperatorMethod = TelephonyManager.class.getDeclaredMethod("getSimOperatorGemini", int.class);
				plmn = (String)getSimOperatorMethod.invoke(telephonyManager, index);
			} else {
				plmn = telephonyManager.getSimOperator();
			}
			Logger.log("getMainCardSimOperator plmn = " + plmn);
		} catch (Exception e) {
			Logger.log("getMainCardSimOperator Exception : " + e.getMessage());
		}
    	
    	String tmp = null;
    	try {
    		tmp = telephonyManager.getSimOperator();  
    	} catch (Exception e) {
    		Logger.log("getMainCardSimOperator Exception : " + e.getMessage());
    	}
    	Logger.log("getMainCardSimOperator plmn = " + plmn + ", tmp = " + tmp);
    	// The slot-specific operator wins; the default operator is used only when the slot lookup
    	// produced null.
    	plmn = plmn != null ? plmn : tmp;
    	
		Logger.log("getMainCardSimOperator end. plmn = " + plmn);
		return plmn;
    }
    
    public static String getSecondCardSimOperator(Context context) {
    	Logger.log("getSecondCardSimOperator start. context = " + context);
		// Starts as an empty string, so a single-SIM device or an unresolved slot yields "" rather
		// than null.
		String plmn = ""; 
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		try {
			boolean isDualMode = isDualSim();
			Logger.log("getSecondCardSimOperator isDualMode = " + isDualMode);
			if (isDualMode) {
				// getSecondCardIndex runs its own dual-SIM check, so the slot IMSI lookups are
				// repeated here.
				int index = getSecondCardIndex(context);
				Logger.log("getSecondCardSimOperator index = " + index);
				if (index != -1) {
					Method getSimOperatorMethod = TelephonyManager.class.getDeclaredMethod("getSimOperatorGemini", int.class);
					plmn = (String)getSimOperatorMethod.invoke(telephonyManager, index);
				}
			}
		} catch (Exception e) {
			Logger.log("getSecondCardSimOperator Exception : " + e.getMessage());
		}
		Logger.log("getSecondCardSimOperator end. plmn = " + plmn);
		return plmn;
    }
    
    public static String getSecondCardImsi(Context context) {
    	Logger.log("getSecondCardIMSI start. context = " + context);
		// Empty string, not null, is returned when there is no second card or its slot cannot be
		// resolved.
		String imsi = ""; 
		try {
			boolean isDualMode = isDualSim();
			Logger.log("getSecondCardIMSI isDualMode = " + isDualMode);
			if (isDualMode) {
				int index = getSecondCardIndex(context);
				Logger.log("getSecondCardIMSI index = " + index);
				if (index != -1) {
					imsi = getImsiForCard(index);
					Logger.log("getSecondCardIMSI SecondCardIMSI = " + imsi);
				}
			}
		} catch (Exception e) {
			Logger.log("getSecondCardIMSI Exception : " + e.getMessage());
		}
		Logger.log("getSecondCardIMSI end. IMSI = " + imsi);
		return imsi;
    }
    
    private static String getMainCardImsi(Context context) {
    	Logger.log("getMainCardIMSI start. context = " + context);
		String imsi = null; 
		try {
			boolean isDualMode = isDualSim();
			// In dual mode only the resolved main slot is read; an index of -1 leaves imsi null
			// for the fallback below.
			if (isDualMode) {
				int index = getMainCardIndex(context);
				if (index != -1) {
					imsi = getImsiForCard(index);
				}
			} else {
				imsi = getImsiForCard(0);
				Logger.log("getMainCardIMSI 692 IMSI = " + imsi);
				// Single mode still tries slot 1 when slot 0 has nothing, covering a lone SIM
				// sitting in the second slot.
				if(imsi == null || imsi.length() == 0)
				{
					imsi = getImsiForCard(1);
				}
				Logger.log("getMainCardIMSI 696 IMSI = " + imsi);
			}
		} catch (Exception e) {
			Logger.log("getMainCardIMSI Exception : " + e.getMessage());
		}
		
		String tmp = null;
    	try {
    		tmp = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    	} catch (Exception e) {
    		Logger.log("getMainCardIMSI Exception : " + e.getMessage());
    	}
    	Logger.log("getMainCardIMSI IMSI = " + imsi + ", tmp = " + tmp);
		// The default TelephonyManager subscriber id replaces only a null result; an empty string
		// from slot 1 is kept.
		imsi = imsi != null ? imsi : tmp;
		Logger.log("getMainCardIMSI end. IMSI = " + imsi);
		return imsi;
	}
    
	private static int getMainCardIndex(Context context) {
		Logger.log("enter getMainCardIndex");
		int mainCardIndex = getSmsDefaultSimIndex(context);
		Logger.log("getMTK index = " + mainCardIndex);
		// Each probe is consulted only when the previous one gave -1; a different out-of-range
		// value, such as 2, skips the remaining probes and goes to IMSI matching.
		if (mainCardIndex == -1) {
			mainCardIndex = getSprDataPhoneIndex(context);
			Logger.log("getSPR index = " + mainCardIndex);
			if (mainCardIndex == -1) {
				mainCardIndex = getSmsSubscriptionIndex();
				Logger.log("getGaotong index = " + mainCardIndex);
			}
		}
		// No usable slot index: match the default subscriber id against each slot.
		if (mainCardIndex != 0 && mainCardIndex != 1) {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = telephonyManager.getSubscriberId();
			Logger.log("enter getMainCardIndex IMSI = " + imsi);
			// Example: probes all give -1, the default subscriber id is "X", slot 0 reports "Y"
			// and slot 1 reports "X", so the main index becomes 1; no match or a null id gives -1.
			if (imsi != null && imsi.equals(getImsiForCard(0))) {
				mainCardIndex = 0;
			} else if (imsi != null && imsi.equals(getImsiForCard(1))) {
				mainCardIndex = 1;
			} else {
				mainCardIndex = -1;
			}
		}
		return mainCardIndex;
	}
    
    private static int getSecondCardIndex(Context context) {
    	Logger.log("enter getSecondCardIndex");
    	int secondCardIndex = -1;
    	if (isDualSim()) {
	    	int mainCardIndex = getMainCardIndex(context);
	    	Logger.log("getSecondCardIndex isDualMode, MainCardIndex = " + mainCardIndex);
	    	if (-1 != mainCardIndex) {
	    		// With exactly two slots, the second card is whichever of 0 and 1 is not the main
	    		// one.
	    		secondCardIndex = mainCardIndex == 0 ? 1 : 0;
	    		Logger.log("getSecondCardIndex isDualMode, SecondCardIndex = " + secondCardIndex);
	    	}
    	} else {
    		Logger.log("getSecondCardIndex is not DualMode, no SecondCardIndex");
    	}
    	return secondCardIndex;
    }
    
    /**
     * Default SMS SIM slot through TelephonyManager.getSmsDefaultSim, or -1 if unavailable.
     */
    private static int getSmsDefaultSimIndex(Context c) {
        // First vendor probe in getMainCardIndex; missing method, access failure or a null result
        // leaves -1.
        int index = -1;
        try {
        	TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> clz = Class.forName("android.telephony.TelephonyManager");
            Method getSmsDefaultSim = clz.getDeclaredMethod("getSmsDefaultSim");
            getSmsDefaultSim.setAccessible(true);
            Object ret = getSmsDefaultSim.invoke(telephonyManager);
            Logger.log("getMTK ret = " + ret);
            index = (Integer)ret;
        } catch (Exception e) {
            Logger.log("getMTK Exception = " + e);
        }
        return index;
    }
    
    /**
     * Default data SIM slot through TelephonyManager.getDefaultDataPhoneId, or -1 if unavailable.
     */
    private static int getSprDataPhoneIndex(Context context) {
        // Second vendor probe, used only when the SMS default-SIM probe fails; on error or a null
        // result it returns -1.
        int index = -1;
        try {
        	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> clz = Class.forName("android.telephony.TelephonyManager");
            Method getDefaultDataPhoneId = clz.getDeclaredMethod("getDefaultDataPhoneId");
            getDefaultDataPhoneId.setAccessible(true);
            Object ret = getDefaultDataPhoneId.invoke(telephonyManager);
            Logger.log("getSPR ret = " + ret);
            index = (Integer)ret;
        } catch (Exception e) {
            Logger.log("getSPR Exception = " + e);
        }
        return index;
    }
    
}
