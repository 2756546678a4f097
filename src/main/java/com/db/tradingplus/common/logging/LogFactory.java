package com.db.tradingplus.common.logging;

/**
 * Hands out logs from the factory class chosen by initialize; until then the Log4J factory is
 * used, so a log fetched before initialize still works.
 */
public abstract class LogFactory {
    private static final String DEFAULT_FACTORY_CLASS_NAME = "com.db.tradingplus.server.logging.Log4JLogFactory";

    private static LogFactory factory;

    /**
     * Replaces the factory for later getLog calls; logs handed out before stay with the old
     * factory.
     */
    public static synchronized void initialize(String factoryClassName) {
        try {
            factory = (LogFactory) Class.forName(factoryClassName).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create log factory " + factoryClassName, e);
        }
    }

    public static synchronized Log getLog(Class clazz) {
        if (factory == null) {
            // Only the first getLog runs this. If the default class cannot be loaded, factory
            // stays null and every getLog throws.
            initialize(DEFAULT_FACTORY_CLASS_NAME);
        }
        return factory.create(clazz);
    }

    public abstract Log create(String name);

    public abstract Log create(Class clazz);
}
