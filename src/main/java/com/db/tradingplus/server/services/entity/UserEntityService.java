/*
 * Keeps the users defined as user children of the configuration, in a map by id built in
 * configure. lookup rejects a null id with EntityException but returns null for an unknown id, so
 * callers must handle both outcomes.
 */
package com.db.tradingplus.server.services.entity;

import com.db.tradingplus.common.entity.TPlusUser;
import com.db.tradingplus.server.entity.EntityException;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The users, read from the configuration as &lt;user id="..." clientId="..."/&gt; children.
 */
public class UserEntityService implements Configurable {
    private Map usersById = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] users = configuration.getChildren("user");
        for (int i = 0; i < users.length; i++) {
            // getAttribute throws ConfigurationException when id or clientId is missing, which
            // stops configure with the earlier users already stored.
            String userId = users[i].getAttribute("id");
            // A repeated id replaces the user stored earlier under it.
            usersById.put(userId, new TPlusUser(userId, users[i].getAttribute("clientId")));
        }
    }

    /**
     * Returns the user, or null when there is none with that id.
     */
    public TPlusUser lookup(String userId) throws EntityException {
        if (userId == null) {
            throw new EntityException("No user id given");
        }
        return (TPlusUser) usersById.get(userId);
    }
}
