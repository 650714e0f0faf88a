package org.callera.runtime.resources;

/**
 * Constants shared by resource providers and their consumers.
 */
public interface GeckoResourcesConstants {

}
