/*
 * Holds the single JVM-wide service registry, created lazily by reflection from the class named in
 * server.registry.class or from a default implementation. Subclasses supply lookup, alias
 * management, and the listing of all services and their ids.
 */
package com.db.tradingplus.common.system;

/**
 * The service registry; one instance per JVM, of the class named by the system property
 * server.registry.class.
 */
public abstract class Registry {
    private static final String REGISTRY_CLASS_PROPERTY = "server.registry.class";

    private static final String DEFAULT_REGISTRY_CLASS = "com.db.tradingplus.server.system.RegistryImpl";

    private static Registry instance;

    public static synchronized Registry getInstance() {
        if (instance == null) {
            String className = System.getProperty(REGISTRY_CLASS_PROPERTY, DEFAULT_REGISTRY_CLASS);
            try {
                // The class needs a public no-argument constructor. Any failure is rethrown
                // unchecked and leaves instance null, so the next call tries again.
                instance = (Registry) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to create registry " + className, e);
            }
        }
        return instance;
    }

    public abstract Object lookup(String name);

    public abstract void alias(String alias, String name);

    public abstract void unalias(String alias);

    public abstract String getId(Object service);

    public abstract String[] getAliases();

    public abstract Object[] getAll();
}
