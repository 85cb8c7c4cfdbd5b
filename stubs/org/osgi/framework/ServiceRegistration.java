/*
 * Stand-in for the host app's OSGi-style plug-in framework: one registered service.
 */
package org.osgi.framework;

public class ServiceRegistration {
	private final BundleContext context;
	private final String name;

	ServiceRegistration(BundleContext context, String name) {
		this.context = context;
		this.name = name;
	}

	/** Takes the service out of the registry. */
	public void unregister() {
		context.services.remove(name);
	}
}
