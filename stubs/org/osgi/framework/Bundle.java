/*
 * Stand-in for the host app's OSGi-style plug-in framework: the bundle that calls the plug-in's
 * service, with its name, the activity class that the plug-in opens, its version and PackageInfo.
 */
package org.osgi.framework;

import android.content.pm.PackageInfo;

public class Bundle {
	private final String symbolicName;
	private final String bundleActivity;
	private final String version;
	private final PackageInfo packageInfo;

	public Bundle(String symbolicName, String bundleActivity, String version, PackageInfo packageInfo) {
		this.symbolicName = symbolicName;
		this.bundleActivity = bundleActivity;
		this.version = version;
		this.packageInfo = packageInfo;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public String getBundleActivity() {
		return bundleActivity;
	}

	public String getVersion() {
		return version;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	@Override
	public String toString() {
		return symbolicName + " " + version;
	}
}
