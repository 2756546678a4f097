/*
 * Holds the identity of one client user as read from Avalon configuration and builds a channel
 * factory bound to that user's single realm. configure must run before any getter, since every
 * field stays null until then.
 */
package com.db.tradingplus.common.services.userauthenticator;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.enum_.GuiType;
import com.db.tradingplus.server.comms.nirvana.DefaultMultiRealmChannelFactory;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The signed-in user of a client, as configured, with a channel factory on the user's realm.
 */
public class UserAuthenticator implements Configurable {
    private String nodeId;
    private String clientId;
    private String userId;
    private GuiType guiType;
    private ChannelFactory channelFactory;

    /**
     * Reads nodeId, clientId, userId, the optional guiType name and the realm's realmUrl and
     * nirvanaUser.
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        // getValue without a default throws ConfigurationException when the child has no value,
        // and this applies to realmUrl and nirvanaUser too.
        nodeId = configuration.getChild("nodeId").getValue();
        clientId = configuration.getChild("clientId").getValue();
        userId = configuration.getChild("userId").getValue();
        // A missing guiType child gives the empty name, which matches no constant, so the GUI type
        // is then null.
        guiType = GuiType.valueOf(configuration.getChild("guiType").getValue(""));
        // One realm URL and no reconnect handler, so the factory hands out single-realm wrappers
        // and reopens a dropped session instead of keeping it.
        channelFactory = new DefaultMultiRealmChannelFactory(
            new String[] {configuration.getChild("realmUrl").getValue()},
            configuration.getChild("nirvanaUser").getValue(), null);
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }

    public GuiType getGuiType() {
        return guiType;
    }

    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }
}
