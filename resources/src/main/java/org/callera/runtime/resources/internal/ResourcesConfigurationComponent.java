/*
 * Resolves a resource name and base path from required component configuration into an absolute
 * URI and offers it as a resources provider service. Activation and each configuration change run
 * the same resolution: read name and path, let overrides replace the path, expand a leading
 * data-dir placeholder, then parse. The context stored at activation is later used for the service
 * lookup during expansion. The accessors return the last resolved values.
 */
package org.callera.runtime.resources.internal;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.callera.runtime.resources.GeckoResourcesConstants;
import org.callera.runtime.resources.GeckoResourcesProvider;
import org.osgi.annotation.bundle.Capability;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;

/**
 * Configured resource provider component
 * <br>SCR Properties:
 * <ul>
 * 	<li>gecko.resource.name= THE name of the resource</li>
 * <li>gecko.resource.path = THE URI definition for the resources base path</li>
 * </ul>
 */
@Component(configurationPid = "ResourcesConfiguration", service = GeckoResourcesProvider.class, configurationPolicy = ConfigurationPolicy.REQUIRE)
@Capability(namespace = "gecko.addons", name = "resources", version = "1.0.0")
public class ResourcesConfigurationComponent implements GeckoResourcesProvider, GeckoResourcesConstants {

	private static final Logger logger = Logger.getLogger(ResourcesConfigurationComponent.class.getName());
	private String name;
	private URI pathURI;
	private ComponentContext ctx;

	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException{
		// Stored before resolving because substitutePath reads the bundle context from this field.
		this.ctx = ctx;
		updateURL(ctx.getProperties());
	}
	
	@Modified
	public void modified(ComponentContext ctx) throws ConfigurationException {
		updateURL(ctx.getProperties());
	}

	private void updateURL(Dictionary<String, Object> properties) throws ConfigurationException {
		//get the resource name
		this.name = (String) properties.get("gecko.resource.name");
		if(this.name == null) {
			throw new ConfigurationException("gecko.resource.name", "The name for the resource has to be defined");
		}
		//get the resource path uri
		String path = (String) properties.get("gecko.resource.path");
		if(path == null) {
			throw new ConfigurationException("gecko.resource.path", "The path for the resource has to be defined");
		}
		// A later non-null value overwrites path, so a system property wins over the environment
		// variable, which wins over the configuration.
		String envPath = System.getenv("gecko.resource.path");
		if(envPath != null) {
			path = envPath;
		}
		String propPath = System.getProperty("gecko.resource.path");
		if(propPath != null) {
			path = propPath;
		}
		//default base path
		String defaultBasePath = System.getProperty("user.home")+"/"+".gecko/data"+"/"+this.name;
		path=substitutePath(path, defaultBasePath);

		//check scheme
		try {
			pathURI = URI.create(path);
			if(!pathURI.isAbsolute()) {
				pathURI = URI.create("file://"+new File(path).getAbsolutePath());
			}
		} catch (Exception e) {
			// The failure is only logged, so pathURI keeps its previous value, which is null if no
			// earlier parse succeeded.
			logger.log(Level.SEVERE, "[{0}] Cannot parse URI '" + path + "'", new Object[]{getName(), e} );
		}
	}

	private String substitutePath(String path, String defaultBasePath) {
		//Check if we have to substitute the proxy URL
		if(path.startsWith("gecko.data.dir")){
			String substituteDir = defaultBasePath;
			//get the first service reference
			try {
				// If no URL service carries the data-dir flag, the default base path stays in use.
				// Otherwise the first reference's gecko.url property is used.
				Collection<ServiceReference<URL>> references = ctx.getBundleContext().getServiceReferences(URL.class, "(gecko.data.dir=true)");
				if(!references.isEmpty()) {
					substituteDir = (String) references.iterator().next().getProperty("gecko.url");
				}
				//substitute the data dir with the fetched dir
				return path.replace("gecko.data.dir", substituteDir);
			} catch (InvalidSyntaxException e) {
				// After this is logged, the path is returned with the placeholder still in it.
				logger.severe("Error finding an URL with the given filter. The filter is invalid");
			}
		}
		return path;
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.callera.runtime.resources.GeckoResourcesProvider#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 * @see org.callera.runtime.resources.GeckoResourcesProvider#getURI()
	 */
	@Override
	public URI getURI() {
		return pathURI;
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.callera.runtime.resources.GeckoResourcesProvider#getFile()
	 */
	@Override
	public File getFile() {
		// This is null until a URI has been parsed. new File(URI) accepts only an absolute,
		// hierarchical file URI.
		if(getURI()==null){
			return null;
		}
		return new File(getURI());
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.callera.runtime.resources.GeckoResourcesProvider#getURIString()
	 */
	@Override
	public String getURIString() {
		if(getURI()==null){
			return null;
		}
		return getURI().toString();
	}
	
}
