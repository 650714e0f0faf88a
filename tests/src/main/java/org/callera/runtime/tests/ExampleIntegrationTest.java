/*
 * Integration test run inside an OSGi framework that checks the services tied to the configuration
 * directory named by the gecko.conf.dir system property. before() creates that directory, and each
 * test starts service checkers filtered by service properties and asserts their create counts. A
 * file added to the directory is expected to yield one matching file service. after() then empties
 * and deletes the directory.
 */
package org.callera.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.callera.util.test.common.service.ServiceChecker;
import org.callera.util.test.common.test.AbstractOSGiTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

@RunWith(MockitoJUnitRunner.class)
public class ExampleIntegrationTest extends AbstractOSGiTest {

	private File configFolder;

	public ExampleIntegrationTest() {
		// The bundle context comes from the bundle that loaded this class, so the test only works
		// inside a running OSGi framework.
		super(FrameworkUtil.getBundle(ExampleIntegrationTest.class).getBundleContext());
	}

	@Before
	public void before() {
		// new File(null) throws a NullPointerException, so gecko.conf.dir must be set before any
		// test runs.
		configFolder = new File(System.getProperty("gecko.conf.dir"));
		if (!configFolder.exists()) {
			configFolder.mkdirs();
		}
		assertTrue(configFolder.exists());
	}

	@After
	public void after() {
		assertTrue(configFolder.exists());
		// File.delete removes only files and empty directories, so the entries go first; a
		// subdirectory with content would fail the assertion.
		if (configFolder.listFiles().length > 0) {
			for (File f : configFolder.listFiles()) {
				assertTrue(f.delete());
			}
		}
		assertTrue(configFolder.delete());
	}

	@Test
	public void testConfigFolderExists() throws InvalidSyntaxException {

		ServiceChecker<Object> configFileChecker = createdCheckerTrackedForCleanUp(
				"(gecko.configuration.file=true)");
		configFileChecker.start();
		ServiceChecker<Object> configUrlChecker = createdCheckerTrackedForCleanUp("(gecko.conf.dir=true)");
		configUrlChecker.start();
		// With the folder still empty, one directory service and no file service are expected.
		assertEquals(1, configUrlChecker.getCurrentCreateCount(true));
		assertEquals(0, configFolder.listFiles().length);
		assertEquals(0, configFileChecker.getCurrentCreateCount(true));

		configUrlChecker.stop();
		configFileChecker.stop();
	}

	@Test
	public void testConfigFolderAddFile() throws InvalidSyntaxException, IOException {
		ServiceChecker<Object> configFileChecker = createdCheckerTrackedForCleanUp(
				"(&(gecko.configuration.file=true)(gecko.configuration.fileName=test.conf))");
		configFileChecker.start();

		ServiceChecker<Object> configUrlChecker = createdCheckerTrackedForCleanUp("(gecko.conf.dir=true)");
		configUrlChecker.start();
		assertEquals(1, configUrlChecker.getCurrentCreateCount(true));
		assertEquals(0, configFolder.listFiles().length);
		assertEquals(0, configFileChecker.getCurrentCreateCount(true));

		File test = new File(configFolder, "test.conf");
		// createNewFile returns false if test.conf already exists, so a leftover file fails the
		// test here.
		assertTrue(test.createNewFile());

		assertEquals(1, configFileChecker.getCurrentCreateCount(true));

		configUrlChecker.stop();
		configFileChecker.stop();

		assertTrue(test.delete());
	}
}
