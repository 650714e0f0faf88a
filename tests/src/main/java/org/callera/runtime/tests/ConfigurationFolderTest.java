/*
 * Checks that the folder component follows a file in the configuration folder: creating it
 * publishes a URL service named after it, changing its modification time updates the timestamp
 * property, and deleting it removes the service.
 */
package org.callera.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class ConfigurationFolderTest {

	@Test
	public void testChangedAndRemovedFile() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(ConfigurationFolderTest.class).getBundleContext();
		File file = new File(System.getProperty("gecko.conf.dir"), "rules.conf");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		ServiceTracker<URL, URL> tracker = new ServiceTracker<>(context, context.createFilter("(gecko.configuration.fileName=rules.conf)"), null);
		tracker.open();
		assertNotNull(tracker.waitForService(3000));

		// A Long, so equals matches the boxed timestamp stored on the service.
		Long time = 1000000000000L;
		assertTrue(file.setLastModified(time));
		assertEquals(time, ResourcesProviderTest.await(() -> tracker.getServiceReference().getProperty("gecko.configuration.timestamp"), time));
		assertTrue(file.delete());
		// Polls until a later scan unregisters the deleted file.
		assertNull(ResourcesProviderTest.await(tracker::getServiceReference, null));
		tracker.close();
	}
}
