package com.db.tradingplus.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Alias names for services; an alias may point to another alias.
 */
public class Aliases {
    private Map namesByAlias = new HashMap();

    public synchronized void add(String alias, String name) {
        // Adding an existing alias replaces its target.
        namesByAlias.put(alias, name);
    }

    public synchronized void remove(String alias) {
        namesByAlias.remove(alias);
    }

    /**
     * Follows the aliases from the given name to a name that is not an alias; a name that is not
     * an alias is returned as it is.
     */
    public synchronized String resolve(String name) {
        // The bound stops alias cycles. With a->b and b->a, resolving a takes three steps and
        // returns b.
        for (int i = 0; i <= namesByAlias.size() && namesByAlias.containsKey(name); i++) {
            name = (String) namesByAlias.get(name);
        }
        return name;
    }

    public synchronized String[] getAliases() {
        return (String[]) namesByAlias.keySet().toArray(new String[0]);
    }
}
