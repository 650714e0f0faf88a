/*
 * Drives the resources provider through Configuration Admin: each test updates one shared
 * configuration and polls the tracked GeckoResourcesProvider until its base path matches. Paths
 * may be absolute, relative, prefixed with the data folder's property name, or overridden by a
 * system property; a configuration without a path yields no service.
 */
package org.callera.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.callera.runtime.resources.GeckoResourcesProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class ResourcesProviderTest {

	private final BundleContext context = FrameworkUtil.getBundle(ResourcesProviderTest.class).getBundleContext();
	private final ServiceTracker<GeckoResourcesProvider, GeckoResourcesProvider> tracker = new ServiceTracker<>(context, GeckoResourcesProvider.class, null);
	private Configuration configuration;

	@Before
	public void before() throws Exception {
		tracker.open();
		// The location "?" leaves the configuration free to bind to whichever bundle consumes it.
		configuration = context.getService(context.getServiceReference(ConfigurationAdmin.class))
				.getConfiguration("ResourcesConfiguration", "?");
	}

	@After
	public void after() throws Exception {
		System.clearProperty("gecko.resource.path");
		configuration.delete();
		// Waits for the provider to go away so the next test starts without a service.
		assertNull(await(() -> context.getServiceReference(GeckoResourcesProvider.class), null));
		tracker.close();
	}

	@Test
	public void testPlainPathThenDataDirPath() throws Exception {
		configure("/tmp/res");
		assertURIString("file:///tmp/res");
		GeckoResourcesProvider provider = tracker.getService();
		assertEquals("demo", provider.getName());
		assertEquals(URI.create("file:///tmp/res"), provider.getURI());
		assertEquals(new File("/tmp/res"), provider.getFile());

		// Reads the data folder URL that the folder component publishes, to build the expected
		// URI.
		String dataUrl = (String) context.getServiceReferences(URL.class, "(gecko.data.dir=true)").iterator().next().getProperty("gecko.url");
		configure("gecko.data.dir/res");
		assertURIString(dataUrl + "/res");

		File relative = new File("res").getAbsoluteFile();
		configure("res");
		// A relative path resolves against the working directory, so the file is compared rather
		// than a URI string.
		assertEquals(relative, await(() -> tracker.getService().getFile(), relative));
	}

	@Test
	public void testSystemPropertyWins() throws Exception {
		// Set before the update, so the property overrides the configured path.
		System.setProperty("gecko.resource.path", "/tmp/property");
		configure("/tmp/res");
		assertURIString("file:///tmp/property");
	}

	@Test
	public void testMissingPathGivesNoService() throws Exception {
		configuration.update(new Hashtable<>(Map.of("gecko.resource.name", "demo")));
		assertNull(tracker.waitForService(1000));
	}

	private void configure(String path) throws Exception {
		configuration.update(new Hashtable<>(Map.of("gecko.resource.name", "demo", "gecko.resource.path", path)));
	}

	private void assertURIString(String expected) throws InterruptedException {
		assertEquals(expected, await(() -> {
			GeckoResourcesProvider provider = tracker.getService();
			// The service can be briefly absent while a configuration update is applied.
			return provider == null ? null : provider.getURIString();
		}, expected));
	}

	/** Waits up to 5 s for the expected value; returns the last one. */
	static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
		T last = value.get();
		// Counting the first read, at most 51 reads 100 ms apart; returning the last value lets
		// assertEquals report what was actually seen.
		for(int i = 0; i < 50 && !Objects.equals(last, expected); i++) {
			Thread.sleep(100);
			last = value.get();
		}
		return last;
	}
}
