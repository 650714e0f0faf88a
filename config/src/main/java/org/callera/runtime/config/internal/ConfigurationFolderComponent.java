/*
 * Publishes the data and configuration folders named by framework properties as URL services, then
 * keeps one URL service per plain file in the configuration folder in step with the disk.
 * Activation registers both folders, then a single background thread runs scan every 200 ms to
 * add, update or drop file services. All registrations share one map, guarded by the object's
 * lock.
 */
package org.callera.runtime.config.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.callera.runtime.config.GeckoConfigurationConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Publishes the folders of the properties "gecko.conf.dir" and "gecko.data.dir" as {@link URL}
 * services, and each file in the configuration folder as a {@link URL} service that follows it.
 */
@Component(service = {})
public class ConfigurationFolderComponent implements GeckoConfigurationConstants {

	private static final Logger logger = Logger.getLogger(ConfigurationFolderComponent.class.getName());
	// Keys are property names for folder services and File objects for file services; scan removes
	// only File keys, so folder services last until deactivate.
	private final Map<Object, ServiceRegistration<URL>> registrations = new HashMap<>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private BundleContext context;

	/**
	 * Registers the folder services and watches the configuration folder
	 * @param context the bundle context
	 */
	@Activate
	public void activate(BundleContext context) {
		// Must be set first, because registerFolder and register read it.
		this.context = context;
		registerFolder("gecko.data.dir");
		File confDir = registerFolder("gecko.conf.dir");
		if(confDir != null) {
			// Only the configuration folder is watched; with a fixed delay, each scan starts 200
			// ms after the previous one ends, so scans never overlap.
			executor.scheduleWithFixedDelay(() -> scan(confDir), 0, 200, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stops watching and unregisters all services
	 */
	@Deactivate
	public synchronized void deactivate() {
		executor.shutdownNow();
		registrations.values().forEach(ServiceRegistration::unregister);
	}

	private File registerFolder(String property) {
		String path = context.getProperty(property);
		if(path == null) {
			return null;
		}
		File folder = new File(path).getAbsoluteFile();
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(property, Boolean.TRUE);
		properties.put("gecko.url", folder.toURI().toString());
		register(property, folder, properties);
		return folder;
	}

	/**
	 * Brings the file services in line with the folder; a missing folder counts as empty.
	 */
	private synchronized void scan(File folder) {
		// A scan that waited on the lock while deactivate ran would otherwise register files again
		// after everything was unregistered.
		if(executor.isShutdown()) {
			return;
		}
		// listFiles returns null when the folder is missing or unreadable, which empties the set
		// and unregisters every file service; subfolders are skipped.
		File[] list = folder.listFiles(File::isFile);
		Set<File> files = list == null ? Set.of() : Set.of(list);
		for(Object key : new ArrayList<>(registrations.keySet())) {
			if(key instanceof File && !files.contains(key)) {
				registrations.remove(key).unregister();
			}
		}
		for(File file : files) {
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put(CONFIGURATION_FILE, Boolean.TRUE);
			properties.put(CONFIGURATION_FILE_NAME, file.getName());
			properties.put(CONFIGURATION_FILE_TIMESTAMP, file.lastModified());
			ServiceRegistration<URL> registration = registrations.get(file);
			if(registration == null) {
				register(file, file, properties);
			} else if(!properties.get(CONFIGURATION_FILE_TIMESTAMP).equals(registration.getReference().getProperty(CONFIGURATION_FILE_TIMESTAMP))) {
				registration.setProperties(properties);
			}
		}
	}

	private void register(Object key, File file, Hashtable<String, Object> properties) {
		try {
			registrations.put(key, context.registerService(URL.class, file.toURI().toURL(), properties));
		} catch (Exception e) {
			// A failed registration leaves no map entry, so a file is tried again on the next scan
			// while a folder is not.
			logger.log(Level.SEVERE, "Cannot publish '" + file + "'", e);
		}
	}
}
