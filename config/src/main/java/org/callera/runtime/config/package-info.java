/**
 * Declares the package's OSGi semantic version as 1.0.0 for versioning tools.
 */
@Version("1.0.0")
package org.callera.runtime.config;

import org.osgi.annotation.versioning.Version;
