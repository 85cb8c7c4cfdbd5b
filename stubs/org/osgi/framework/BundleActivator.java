/*
 * Stand-in for the host app's OSGi-style plug-in framework, as this plug-in calls it (not the
 * standard OSGi API). The framework calls start when it loads the bundle and stop when it unloads it.
 */
package org.osgi.framework;

public interface BundleActivator {
	void start(BundleContext context);

	void stop(BundleContext context);
}
