package org.callera.runtime.config;

/**
 * Property keys shared by configuration code; as interface fields they are implicitly public,
 * static and final, so implementing classes inherit them unqualified.
 */
public interface GeckoConfigurationConstants {

	/**
	 * The configuration file, containing configuration properties
	 */
	static final String CONFIGURATION_FILE = "gecko.configuration.file";

	/**
	 * The configuration file name
	 */
	static final String CONFIGURATION_FILE_NAME = "gecko.configuration.fileName";
	
	/**
	 * The configuration file timestamp
	 */
	static final String CONFIGURATION_FILE_TIMESTAMP = "gecko.configuration.timestamp";

}
