package me.pplay.thirdpay;

import android.content.Context;

/**
 * Values shared by the pay screens: the pay page and Google key from the pay type reply, the
 * context set at bundle start and the partner id read at start-up.
 */
public final class AppConfig {
	public static String payUrl = "";
	public static String googleKey = "";
	public static Context payContext = null;
	public static int cpId = 0;
}
