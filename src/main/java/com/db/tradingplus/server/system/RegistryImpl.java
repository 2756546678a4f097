package com.db.tradingplus.server.system;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Aliases;
import com.db.tradingplus.server.util.StringUtil;
import com.db.tradingplus.server.administration.Administrable;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.xml.sax.SAXException;

/**
 * This class is an implementation of the class Registry
 * 
 *
 */
public class RegistryImpl extends Registry implements Administrable {	
	/**
	 * Prefix for per-namespace registry files: the service "a/b/svc" is read from
	 * "registry-a-b.xml".
	 */
	public static String REGISTRY_NAME_BASE = "registry";

	public static interface AdminMBean {
		public String[] getConfigResources();
		public String[] getConfiguration();
		public String lookupService(String name);
	}
	
	/**
	 * Read-only JMX view of this registry.
	 */
	private class Admin implements AdminMBean {
		public Admin() {
		}
		
		public String[] getConfigResources() {
			return getLoadedResourcesAsArray();
		}
		
		public String[] getConfiguration() {
			try {
				List list = new ArrayList();
				String[] resources = getConfigResources();
				for (int i=0; i < resources.length; ++i) {
					// Re-reads each loaded resource through the class loaders; a resource that is
					// no longer found makes the stream null, and the resulting error is returned
					// as a single message line.
					InputStream is = getResourceStream(resources[i]);
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					try {
						String line = reader.readLine();
						while (line != null) {
							list.add(line);
							line = reader.readLine();
						}
					} finally {
						reader.close();
					}
				}
				return (String[])list.toArray(new String[0]);
			} catch (Exception x) {
				x.printStackTrace();
				return new String[] {"[Can't load configuration: error = " + x.getMessage() + "]"};
			}
		}
		
		/**
		 * Triggers creation of the service if it does not exist yet; this is not a read-only
		 * check.
		 */
		public String lookupService(String name) {
			try {
				Object service = RegistryImpl.this.lookup(name);
				return "Loaded " + service.getClass().getName();
			} catch (Exception e) {
				RegistryImpl.this.log.error("Unexpected exception in JMX", e);
				return e.toString();
			}
		}

	}
	
	/**
	 * Set of resources that have been loaded so far
	 */
	private Set loadedResources = new HashSet();

	/**
	 * Map of service name -> service instance
	 */
	private Map servicesByName = new HashMap();
	
	/**
	 * Cache of looked-up name (or alias) -> service instance
	 */
	private Map servicesByLookupName = new ConcurrentHashMap();
	
	/**
	 * Map of name -> service class name 
	 */
	private Map serviceClassNamesByServiceName = new HashMap();
	
	/**
	 * Mapping of service name to configuration object
	 */
	private Map serviceConfigsByName = new HashMap();
	
	/**
	 * Store and manage aliases
	 */
	private Aliases aliases = new Aliases();

	/**
	 * Trace log for this item 
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	public RegistryImpl() {
	}
	

	/**
	 * Registers the root file's services with no prefix and marks the file as loaded, so names
	 * without a slash never cause it to be reloaded.
	 */
	public RegistryImpl(Configuration configuration) {
		// Set to base prefix.
		configure("", configuration);
		
		// Add the name of the loaded resource.
		loadedResources.add(getRegistryFilename());
		
	}
	
	
	/**
	 * Log the current registry configuration at debug trace.
	 * 
	 * @param resource - name of the resource
	 */
	private void logConfiguration(String resource) {
		InputStream resourceStream = getResourceStream(resource);		
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;
		try {
			
			reader = new BufferedReader(new InputStreamReader(resourceStream));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			
			log.debug("Configuration " + resource + ":\n" + buffer.toString());
			
		} catch (Exception exc) {
			log.debug("IOException in reading stream " + resource + ": " + exc);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException exc) {
				log.debug("IOException in closing stream " + resource + ": " + exc);
			}
		}
	}

	
	/**
	 * Load configuration of Avalon components from a configuration file.
	 * 
	 * @param resource - path and name of the file with the configuration
	 * @return - returns a configuration object representing the file
	 */
	private Configuration loadConfiguration(String resource) {
		// Throws RuntimeException when the resource is missing or malformed. The debug dump in
		// finally opens the resource a second time.
		log.info("Loading configuration from " + resource);
		
		InputStream resourceStream = null;
		
		try {
			resourceStream = getResourceStream(resource);
			
			if (resourceStream == null) {
				throw new IOException("Configuration resource " + resource + " not found");
			}
			
			DefaultConfigurationBuilder configurationBuilder = new DefaultConfigurationBuilder();
			
			return configurationBuilder.build(resourceStream);
			
		} catch (ConfigurationException e) {
			throw new RuntimeException("Exception loading configuration from " + resource, e);
		} catch (SAXException e) {
			throw new RuntimeException("Exception loading configuration from " + resource, e);
		} catch (IOException e) {
			throw new RuntimeException("Exception loading configuration from " + resource, e);
		} finally {
			try {
				if (resourceStream != null) resourceStream.close();
			} catch (IOException e) {
				throw new RuntimeException("Exception loading configuration from " + resource, e);
			}
			
			if (log.isDebugEnabled()) {
				logConfiguration(resource);
			}
		}
	}
	
	/**
	 * configure services used in this registry
	 * 
	 * @param resourcePrefix - prefix to add to the names of the configured services
	 * @param configuration - configuration object to process
	 */
	private void configure(String resourcePrefix, Configuration configuration) {		
		try {
			Configuration[] configurations = configuration.getChildren();
			
			for (int i=0; i<configurations.length; i++) {
				Configuration config = configurations[i];
				
				// Only <service> children are allowed; the first other tag fails the whole load.
				if (!config.getName().equals("service")) {
					throw new RuntimeException("Unexpected tag is met: <" + config.getName() + ">");
				}				

				// The prefix is the namespace path of the service that triggered the load, so
				// "a/b/x" yields the prefix "a/b/" for every service in registry-a-b.xml.
				String name = resourcePrefix + config.getAttribute("name");
				
				// Duplicate names fail the load, also across files that produce the same prefixed
				// name.
				if (serviceConfigsByName.containsKey(name)) {
					throw new RuntimeException("Configuration error: duplicate entries for service '" + name + "'");
				}				
				
				serviceConfigsByName.put(name, config);
				serviceClassNamesByServiceName.put(name, config.getAttribute("code"));
			}
		} catch (ConfigurationException e) {
			throw new RuntimeException("Error during configuration", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#getId(java.lang.Object)
	 */
	public synchronized String getId(Object o) {
		Iterator i = servicesByName.entrySet().iterator();
		
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			if (entry.getValue() == o) {
				return (String)entry.getKey();
			}
		}
		
		// Reverse look up not possible because object not yet instantiated
		throw new RuntimeException("Unable to reverse lookup - object not instantiated yet? Object: " + o);
	}

	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#getAliases()
	 */
	public synchronized String[] getAliases() {
		return aliases.getAliases();
	}
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#getAll()
	 */
	public synchronized Object[] getAll() {
		return servicesByName.values().toArray();
	}	
	
	/**
	 * extract prefix from given service name
	 * 
	 * @param serviceName name of the service
	 * @return prefix (if any)
	 */
	private String extractPrefix(String serviceName) {
		// Keeps the trailing slash: "a/b/svc" gives "a/b/", and "svc" gives "".
		int lastIndex = serviceName.lastIndexOf("/");
		return lastIndex != -1 ? serviceName.substring(0, lastIndex + 1) : "";
	}
	
	/**
	 * get filename by service name
	 * 
	 * @param serviceName service name
	 * 
	 * @return the filename associate with the given service name
	 */
	private String getFileNameByServiceName(String serviceName) {
		// A name without a slash belongs to the root registry file.
		if (serviceName.indexOf("/") == -1) {
			return getRegistryFilename();
		}
		String resourceName = REGISTRY_NAME_BASE;
		String[] pathElements = StringUtil.parseToStringArray(serviceName, "/");
		// The last element is the service's own name, so it is left out of the file name.
		for (int i = 0; i < pathElements.length - 1; i++) {
			resourceName += "-" + pathElements[i];
		}		
		resourceName += ".xml";
		return resourceName;
	}
	
	/**
	 * Preloads a resource file for the given service if it has not
	 * been preloaded before
	 * 
	 * @param serviceName name of the service to retrieve the resource file for
	 */
	private void preloadResource(String serviceName) {
		// Loads each file at most once; a failed load is not recorded, so the next lookup tries it
		// again.
		String fileName = getFileNameByServiceName(serviceName);
		if (!loadedResources.contains(fileName)) {
			configure(extractPrefix(serviceName), loadConfiguration(fileName));
			loadedResources.add(fileName);			
		}
	}

	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#lookup(java.lang.String)
	 */
	public Object lookup(String s) {
		Object service = servicesByLookupName.get(s);
		if (service == null) {
			// Cached under the lock, so an alias re-pointed meanwhile does not keep the old target.
			synchronized (this) {
				service = resolveAndLookup(s);
				servicesByLookupName.put(s, service);
			}
		}
		return service;
	}

	
	/**
	 * Resolves the given service name if it is an alias and looks up
	 * the corresponding service.
	 * 
	 * @param s short name of the service which may be an alias.
	 * 
	 * @return the service implementation for the receipt name
	 */
	private synchronized Object resolveAndLookup(String s) {		
		try {
			
			// Preloading and creating the instance must use the real name, not the alias, so that
			// the file prefix and the map keys match.
			s = aliases.resolve(s);

			// pre-load required property files
			preloadResource(s);			
			
			Object service = servicesByName.get(s);
			
			if (service != null) {
			        return service;	
			}

			if (!serviceClassNamesByServiceName.containsKey(s)) {
				throw new IllegalArgumentException("Can't find configuration for " + s);
			}			
			
			String className = (String)serviceClassNamesByServiceName.get(s);
			
			// instiantiate the service implementation class
			log.info("Creating "+s+ " implementation: " + className);
			// Needs a public no-argument constructor; the instance is cached only after configure
			// succeeds, so a failed configure leads to a fresh instance on the next lookup.
			service = Class.forName(className).newInstance();
		
			// get service configuration descriptor
			Configuration config = (Configuration)serviceConfigsByName.get(s);
		
			if (service instanceof Configurable) {
				log.info("Configuring " + s);
				Configurable configurable = (Configurable)service;
				configurable.configure(config);
			} else {
				log.info("Skipping configuration of " + s);
			}
			
			servicesByName.put(s, service);
			
			return service;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to lookup " + s, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to lookup " + s, e);			
		} catch (InstantiationException e) {
			throw new RuntimeException("Unable to lookup " + s, e);
		} catch (ConfigurationException e) {
			throw new RuntimeException("Unable to lookup " + s, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#alias(java.lang.String, java.lang.String)
	 */
	public synchronized void alias(String alias, String name) {
		aliases.add(alias, name);
		servicesByLookupName.remove(alias);
	}

	/* (non-Javadoc)
	 * @see com.db.tradingplus.common.system.Registry#unalias(java.lang.String)
	 */
	public synchronized void unalias(String name) {
		aliases.remove(name);
		servicesByLookupName.remove(name);
	}
	
	/**
	 * returns file name depending on command line properties
	 * 
	 * @return file name of the registry properties
	 */
	private String getRegistryFilename() {
		String registryConfig = System.getProperty(MainCommandLine.SYSTEM_REGISTRY_FILE);
		if (registryConfig == null) {
			registryConfig = "registry.xml";
		}
		return registryConfig;
	}
	
	
	/**
	 * Method to retrieve an input stream with the file of configuration parameters
	 * 
	 * @param resource - name of the file
	 * 
	 * @return input stream of the configuration file
	 */
	protected InputStream getResourceStream(String resource) {
		// Tries this class's class loader, then the system class loader, then the context class
		// loader. Returns null if none of them finds the resource.
		InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(resource);
		
		if (resourceStream == null) {
			resourceStream = ClassLoader.getSystemResourceAsStream(resource);
		}
		
		if (resourceStream == null) {
			resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		}
		
		return resourceStream;
	}
	
	/**
	 * Returns names of loaded resources as String array. 
	 * Execute under lock to return a snapshot.
	 * 
	 * @return - String array containing the names of the loaded resources
	 */
	private synchronized String[] getLoadedResourcesAsArray() {
		return (String[])loadedResources.toArray(new String[0]);
	}


	public Object getAdmin() {
		return new Admin();
	}
	
}
