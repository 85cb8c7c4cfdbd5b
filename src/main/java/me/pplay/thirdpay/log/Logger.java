package me.pplay.thirdpay.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Log lines go to android.util.Log. Once setFileName is called they are also appended to that
 * file in the external storage directory, while it is mounted.
 */
public final class Logger {
	private static final String TAG = "thirdpay";
	private static String fileName = null;

	public static void setFileName(String name) {
		fileName = name;
	}

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
		append("D", msg);
	}

	public static void log(Throwable t) {
		log(Log.getStackTraceString(t));
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static void error(Throwable t) {
		String msg = Log.getStackTraceString(t);
		Log.e(TAG, msg);
		append("E", msg);
	}

	private static synchronized void append(String level, String msg) {
		if (fileName == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		try {
			FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName), true);
			out.write(level + " " + msg + "\n");
			out.close();
		} catch (Exception e) {
			Log.w(TAG, "log file: " + e);
		}
	}
}
