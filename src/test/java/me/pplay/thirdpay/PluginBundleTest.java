/*
 * Checks the bundle lifecycle against a BundleContext built on the test application. Start
 * registers a PluginServiceImpl under the PluginService interface name and stores the application
 * in AppConfig.payContext. Stop removes the registration, so the same lookup returns null.
 */
package me.pplay.thirdpay;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import me.pplay.thirdpayplugin.service.PluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginBundleTest {
	@Test
	public void startRegistersTheServiceAndStopTakesItBack() {
		Context app = RuntimeEnvironment.getApplication();
		BundleContext framework = new BundleContext(app);
		PluginBundle bundle = new PluginBundle();

		bundle.start(framework);
		assertTrue(framework.getService(PluginService.class.getName()) instanceof PluginServiceImpl);
		assertSame(app, AppConfig.payContext);

		bundle.stop(framework);
		assertNull(framework.getService(PluginService.class.getName()));
	}
}
