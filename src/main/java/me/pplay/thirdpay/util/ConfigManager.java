/*
 * Parses the INI file once, when getInstance first builds the singleton, into one flat map keyed
 * "section.key". getString and getBoolean look a value up in that map and fall back to the
 * caller's default. A missing file leaves the map empty, and a read error keeps the lines read so
 * far, so later changes to the file are never seen.
 */
package me.pplay.thirdpay.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import me.pplay.thirdpay.log.Logger;

/**
 * Settings from the INI file playPay/config.ini under the external storage directory, read once.
 * Without the file or the key the caller's default stands.
 */
public final class ConfigManager {
	private static ConfigManager instance = null;
	private final Map<String, String> values = new HashMap<String, String>();

	private ConfigManager() {
		File file = new File(Environment.getExternalStorageDirectory(), "playPay/config.ini");
		if (!file.exists()) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String section = "";
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					// A line "loghost = a" under [net] is stored as net.loghost with value a. A
					// later duplicate key overwrites the earlier one, and lines before any section
					// header get keys such as ".loghost".
					values.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			in.close();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	public String getString(String section, String key, String defaultValue) {
		String value = values.get(section + "." + key);
		return value != null ? value : defaultValue;
	}

	public boolean getBoolean(String section, String key) {
		// Only a value equal to "true", in any letter case, gives true. Every other value, and a
		// missing key, gives false.
		return Boolean.parseBoolean(getString(section, key, "false"));
	}
}
