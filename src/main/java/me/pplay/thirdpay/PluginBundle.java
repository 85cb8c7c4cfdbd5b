/*
 * OSGi activator for the pay plugin bundle. On start it creates a PluginServiceImpl, stores the
 * bundle's context both here and in AppConfig.payContext, and registers the service under the
 * PluginService interface name; stop unregisters it.
 */
package me.pplay.thirdpay;

import android.content.Context;

import me.pplay.thirdpayplugin.service.PluginService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PluginBundle implements BundleActivator
{
	public static Context payContext = null;

	private ServiceRegistration registration = null;
	private PluginServiceImpl service = null;

	@Override
	public void start(BundleContext context) 
	{
		System.out.println("PluginBundle start context:" + context + ", getBundleContext = " + context.getBundleContext());
		service = new PluginServiceImpl();
		payContext = context.getBundleContext();
		AppConfig.payContext = payContext;
		registration = context.registerService(PluginService.class.getName(), service, null);
		System.out.println("Global.sPayContext = " + AppConfig.payContext);
	}

	@Override
	public void stop(BundleContext context)
	{	
		System.out.println("PluginBundle PluginBundle stop");
		// registration is set only in start, so stop relies on start having run first.
		this.registration.unregister();
	}
}
