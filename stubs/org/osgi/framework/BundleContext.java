/*
 * Stand-in for the host app's OSGi-style plug-in framework: the context a bundle is started with.
 * It hands the bundle the android Context and keeps the services that bundles register, by name.
 */
package org.osgi.framework;

import android.content.Context;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

public class BundleContext {
	private final Context context;
	final Map<String, Object> services = new HashMap<String, Object>();

	public BundleContext(Context context) {
		this.context = context;
	}

	public Context getBundleContext() {
		return context;
	}

	public ServiceRegistration registerService(String name, Object service, Dictionary<String, ?> properties) {
		services.put(name, service);
		return new ServiceRegistration(this, name);
	}

	/** The host takes a registered service back by its name; null when none is registered. */
	public Object getService(String name) {
		return services.get(name);
	}
}
