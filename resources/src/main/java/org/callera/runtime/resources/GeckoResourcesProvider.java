package org.callera.runtime.resources;

import java.io.File;
import java.net.URI;

/**
 * A named resource and its base path, one service per configured resource.
 */
public interface GeckoResourcesProvider {

	/**
	 * @return the name of the resource
	 */
	public String getName();

	/**
	 * @return the base path URI, or <code>null</code> if it could not be parsed
	 */
	public URI getURI();

	/**
	 * @return the base path as file, or <code>null</code> without a URI
	 */
	public File getFile();

	/**
	 * @return the base path URI as string, or <code>null</code> without a URI
	 */
	public String getURIString();

}
