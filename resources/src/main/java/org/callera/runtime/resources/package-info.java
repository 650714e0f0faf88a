/**
 * OSGi semantic version of this exported package; bump it whenever these types change.
 */
@Version("1.0.0")
package org.callera.runtime.resources;

import org.osgi.annotation.versioning.Version;
