package com.db.tradingplus.server.system;

/**
 * A service by id, with the class that implements it and the ids of the services it depends on.
 */
public class ServiceDescriptor {
    private String id;
    private String code;
    /**
     * Defaults to empty, so a service without dependencies gives an empty array rather than null,
     * unless null is set explicitly.
     */
    private String[] dependencies = new String[0];

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }
}
