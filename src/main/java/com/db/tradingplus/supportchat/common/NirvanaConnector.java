/*
 * Keeps one messaging session per realm, keyed by realm name, and routes chat messages between
 * those sessions and a ChatMessagesReceiver. Realms are registered with addRealm and then started
 * with initNirvanaSession or initAllNirvanaSessions, which hand each session the receiver.
 * Channels can only be subscribed after that, because every subscription looks up the receiver.
 * Incoming events pass through EventListenerWrapper, which rebuilds a ChatMessage, tracks channel
 * liveness, delivers the message and may acknowledge or answer it. Outgoing messages get their
 * channel from getChannelNameForMessage, so the in, out and login channel names must be set before
 * publishing or subscribing by message type.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * class responsible for maintaining nirvana connection
 * (one messaging session per realm) and routing chat messages
 * to the in, out and login channels
 */
public class NirvanaConnector {

    /**
     * Shared by all instances and by the inner listener and reconnect handler.
     */
    public static final Log log = LogFactory.getLog(NirvanaConnector.class);

    /**
     * Raw map from realm name to MessagingSession. Every read and write here locks on the map
     * itself, and entries are only ever added, never removed.
     */
    private Map sessionsByRealmName = new HashMap();

    private String userName;

    private boolean autoLogin;

    /**
     * Passed to every session's start call, so it must be set before any session is initialised.
     */
    private String nirvanaUserName;

    private String keystoreUrl;

    private String keystorePassword;

    private String keystoreAlias;

    private String outChannelName;

    private String inChannelName;

    private String loginChannelName;

    /**
     * Checked per received event: when true, each encrypted message delivered to the receiver is
     * answered with an acknowledgement published to the same realm.
     */
    private boolean ackEnabled;

    public boolean isAckEnabled() {
        return ackEnabled;
    }

    public void setAckEnabled(boolean ackEnabled) {
        this.ackEnabled = ackEnabled;
    }

    public String getLoginChannelName() {
        return loginChannelName;
    }

    public void setLoginChannelName(String flaggedLoginChannelName) {
        this.loginChannelName = flaggedLoginChannelName;
    }

    /**
     * Registers a realm without connecting it. Adding an existing realm name replaces the map
     * entry, and the earlier session is not stopped here.
     */
    public void addRealm(String realmName, String[] realmUrls) {
        MessagingSession session = new MessagingSession();
        session.setRealmName(realmName);
        session.setRealmUrls(realmUrls);

        synchronized (sessionsByRealmName) {
            sessionsByRealmName.put(realmName, session);
        }
    }

    /**
     * Throws RuntimeException for an unknown realm rather than returning null, so callers never
     * see a missing session. It locks both this connector and the map.
     */
    public synchronized MessagingSession getSessionByRealm(String realmName) {
        MessagingSession session;
        synchronized (sessionsByRealmName) {
            session = (MessagingSession) sessionsByRealmName.get(realmName);
            if (session == null) {
                throw new RuntimeException("There is no session for realm " + realmName);
            }
        }
        return session;
    }

    /**
     * Returns a snapshot copy taken under the map lock, so loops over it run without holding the
     * lock. A realm added during such a loop is not visited.
     */
    public String[] getRealmNames() {
        synchronized (sessionsByRealmName) {
            return (String[]) sessionsByRealmName.keySet().toArray(new String[sessionsByRealmName.size()]);
        }
    }

    public MessagingSession[] getAllSessions() {
        synchronized (sessionsByRealmName) {
            return (MessagingSession[]) sessionsByRealmName.values().toArray(new MessagingSession[sessionsByRealmName.size()]);
        }
    }

    /**
     * False for null or the empty string; any other value, including whitespace, counts as
     * specified.
     */
    public boolean isUserNameSpecified() {
        return userName != null && !userName.equals("");
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Each session gets its own ConnectionHandler plus the shared receiver, which later
     * subscriptions on this realm read back.
     */
    public void initNirvanaSession(String realmName, ChatMessagesReceiver messagesReceiver) {
        getSessionByRealm(realmName).start(new ConnectionHandler(), getNirvanaUserName(), messagesReceiver);
    }

    /**
     * Starts realms in snapshot order. An exception from one realm ends the loop, leaving later
     * realms unstarted.
     */
    public void initAllNirvanaSessions(ChatMessagesReceiver messagesReceiver) {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            initNirvanaSession(realmNames[i], messagesReceiver);
        }
    }

    /**
     * Fails fast with RuntimeException when the session holds no receiver, which is the case if
     * subscribing happens before the realm was initialised.
     */
    public ChatMessagesReceiver getMessagesReceiverForRealm(String realmName) {
        ChatMessagesReceiver chatMessagesReceiver = getSessionByRealm(realmName).getChatMessagesReceiver();
        if (chatMessagesReceiver != null) {
            return chatMessagesReceiver;
        } else {
            throw new RuntimeException("No messageReceiver for realm " + realmName);
        }
    }

    /**
     * A new EventListenerWrapper is created per subscription, bound to this realm, channel and the
     * receiver current at subscription time.
     */
    public void addChannelSubscriber(String realmName, String channelName, String selector, long startingEId) throws nBaseClientException {
        getSessionByRealm(realmName).addChannelSubscriber(
                channelName,
                new EventListenerWrapper(realmName, channelName, getMessagesReceiverForRealm(realmName)),
                selector,
                startingEId
        );
    }

    public void addChannelSubscriber(String realmName, String channelName, String selector) throws nBaseClientException {
        getSessionByRealm(realmName).addChannelSubscriber(
                channelName,
                new EventListenerWrapper(realmName, channelName, getMessagesReceiverForRealm(realmName)),
                selector
        );
    }

    public void addChannelSubscriber(String realmName, String channelName, long startingEId) throws nBaseClientException {
        getSessionByRealm(realmName).addChannelSubscriber(
                channelName,
                new EventListenerWrapper(realmName, channelName, getMessagesReceiverForRealm(realmName)),
                startingEId
        );
    }

    /**
     * Subscribes realm by realm from a snapshot. The first nBaseClientException stops the loop, so
     * earlier realms stay subscribed and later ones are skipped.
     */
    public void addChannelSubscriberToAllRealms(String channelName, String selector, long startingEId) throws nBaseClientException {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            addChannelSubscriber(realmNames[i], channelName, selector, startingEId);
        }
    }

    public void addChannelSubscriberToAllRealms(String channelName, String selector) throws nBaseClientException {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            addChannelSubscriber(realmNames[i], channelName, selector);
        }
    }

    public void addChannelSubscriberToAllRealms(String channelName, long startingEId) throws nBaseClientException {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            addChannelSubscriber(realmNames[i], channelName, startingEId);
        }
    }

    /**
     * The channel name is read at call time, so a name not yet set is passed on as null.
     */
    public void addInChannelSubscriber(String realmName, String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getInChannelName(), selector, startingEId);
    }

    public void addInChannelSubscriber(String realmName, String selector) throws nBaseClientException {
        addChannelSubscriber(realmName, getInChannelName(), selector);
    }

    public void addInChannelSubscriber(String realmName, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getInChannelName(), startingEId);
    }

    public void addLoginSubscriber(String realmName, String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getLoginChannelName(), selector, startingEId);
    }

    public void addLoginSubscriber(String realmName, String selector) throws nBaseClientException {
        addChannelSubscriber(realmName, getLoginChannelName(), selector);
    }

    public void addLoginSubscriber(String realmName, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getLoginChannelName(), startingEId);
    }

    public void addOutChannelSubscriber(String realmName, String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getOutChannelName(), selector, startingEId);
    }

    public void addOutChannelSubscriber(String realmName, String selector) throws nBaseClientException {
        addChannelSubscriber(realmName, getOutChannelName(), selector);
    }

    public void addOutChannelSubscriber(String realmName, long startingEId) throws nBaseClientException {
        addChannelSubscriber(realmName, getOutChannelName(), startingEId);
    }

    public void addInChannelSubscriberToAllRealms(String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getInChannelName(), selector, startingEId);
    }

    public void addInChannelSubscriberToAllRealms(String selector) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getInChannelName(), selector);
    }

    public void addInChannelSubscriberToAllRealms(long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getInChannelName(), startingEId);
    }

    public void addLoginChannelSubscriberToAllRealms(String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getLoginChannelName(), selector, startingEId);
    }

    public void addLoginChannelSubscriberToAllRealms(String selector) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getLoginChannelName(), selector);
    }

    public void addLoginChannelSubscriberToAllRealms(long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getLoginChannelName(), startingEId);
    }

    public void addOutChannelSubscriberToAllRealms(String selector, long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getOutChannelName(), selector, startingEId);
    }

    public void addOutChannelSubscriberToAllRealms(String selector) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getOutChannelName(), selector);
    }

    public void addOutChannelSubscriberToAllRealms(long startingEId) throws nBaseClientException {
        addChannelSubscriberToAllRealms(getOutChannelName(), startingEId);
    }

    /**
     * Overwrites the message's channel name with the routed one before handing it to the session,
     * so any channel name set by the caller is ignored.
     */
    public void publish(String realmName, ChatMessage chatMessage) {
        chatMessage.setChannelName(getChannelNameForMessage(chatMessage));
        getSessionByRealm(realmName).publish(chatMessage);
    }

    public void purge(String realmName, ChatMessage chatMessage) {
        getSessionByRealm(realmName).purge(chatMessage);
    }

    /**
     * Maps a message type to a channel. For example, BROADCAST or any ack type goes to the out
     * channel, MESSAGE_TO_SERVER goes to the in channel, and FLAGGED_LOGIN_LOGOUT goes to the
     * login channel. Any other type throws RuntimeException, and a null type throws
     * NullPointerException at the isAckMessage call.
     */
    protected String getChannelNameForMessage(ChatMessage chatMessage) {
        MessageType messageType = chatMessage.getMessageType();
        if (messageType == MessageType.MESSAGE_FROM_SERVER || messageType == MessageType.BROADCAST || messageType.isAckMessage()) {
            return getOutChannelName();
        } else if (messageType == MessageType.LOGIN_LOGOUT || messageType == MessageType.MESSAGE_TO_SERVER) {
            return getInChannelName();
        } else if (messageType == MessageType.FLAGGED_LOGIN_LOGOUT) {
            return getLoginChannelName();
        } else {
            throw new RuntimeException("Unable to determine channel Id for message " + chatMessage);
        }
    }

    /**
     * Sends the same message object to every realm, and publish rewrites its channel name each
     * time with the same value. Holding this connector's monitor serialises concurrent calls with
     * each other and with getSessionByRealm.
     */
    public synchronized void publishToAllRealms(ChatMessage chatMessage) {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            publish(realmNames[i], chatMessage);
        }
    }

    /**
     * An unknown realm makes getSessionByRealm throw before the session is stopped.
     */
    public void close(String realmName) {
        log.info("Closing session for " + realmName);
        MessagingSession session = getSessionByRealm(realmName);
        if (session != null) {
            session.stop();
        }
    }

    /**
     * As with the other loops, an exception closing one realm leaves later realms open.
     */
    public void closeAll() {
        String[] realmNames = getRealmNames();
        for (int i = 0; i < realmNames.length; i++) {
            close(realmNames[i]);
        }
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeystoreUrl() {
        return keystoreUrl;
    }

    public void setKeystoreUrl(String keystoreUrl) {
        this.keystoreUrl = keystoreUrl;
    }

    public String getInChannelName() {
        return inChannelName;
    }

    public void setInChannelName(String inChannelName) {
        this.inChannelName = inChannelName;
    }

    public String getOutChannelName() {
        return outChannelName;
    }

    public void setOutChannelName(String messagesChannelName) {
        this.outChannelName = messagesChannelName;
    }

    public String getNirvanaUserName() {
        return nirvanaUserName;
    }

    public void setNirvanaUserName(String nirvanaUserName) {
        this.nirvanaUserName = nirvanaUserName;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autologin) {
        this.autoLogin = autologin;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * Throws for an unknown realm instead of answering false.
     */
    public boolean isConnected(String realmName) {
        return getSessionByRealm(realmName).isConnected();
    }

    /**
     * Bridges one channel subscription to the receiver, remembering which realm and channel the
     * events arrive on so messages can be tagged and checked.
     */
    private class EventListenerWrapper implements nEventListener {

        private String realmName;

        private String channelName;

        private ChatMessagesReceiver chatMessagesReceiver;

        EventListenerWrapper(String realmName, String channelName, ChatMessagesReceiver chatMessagesReceiver) {
            this.realmName = realmName;
            this.channelName = channelName;
            this.chatMessagesReceiver = chatMessagesReceiver;
        }

        /**
         * Order matters: liveness is updated and onRealmOnline fired before the message itself is
         * delivered, so the receiver learns the channel is online before its first message. Any
         * exception while decoding, delivering or answering is caught and logged, and the event is
         * dropped.
         */
        public void go(nConsumeEvent evt) {
            try {
                Properties properties = ChatUtils.convertProperties(evt.getProperties());
                // The message type travels as the "messageType" event property; the factory builds
                // the concrete ChatMessage subtype from it plus the raw event data.
                MessageType messageType = MessageType.valueOf(properties.getProperty("messageType"));
                ChatMessage chatMessage = ChatMessageFactory.createMessage(messageType, evt.getEventData(), properties);
                chatMessage.setEventId(evt.getEventID());
                chatMessage.setChannelName(channelName);
                chatMessage.setRealmName(realmName);
                // While the channel is not alive, each event id is fed to the session.
                // onRealmOnline fires only on the event that flips it to alive, not on later ones.
                if (!getSessionByRealm(realmName).isChannelAlive(channelName)) {
                    getSessionByRealm(realmName).processReceivedEventId(channelName, evt.getEventID());
                    if (getSessionByRealm(realmName).isChannelAlive(channelName)) {
                        chatMessagesReceiver.onRealmOnline(realmName, channelName);
                    }
                }
                // Delivers only when the type's routed channel equals the channel it arrived on.
                // For example, a BROADCAST read from the in channel routes to the out channel, so
                // it is logged and skipped.
                if (getChannelNameForMessage(chatMessage).equals(channelName)) {
                    chatMessagesReceiver.onMessage(realmName, channelName, chatMessage);
                    // Ack messages are also passed to the session's acknowledge with their message
                    // id, after the receiver has seen them.
                    if (chatMessage.getMessageType().isAckMessage()) {
                        getSessionByRealm(realmName).acknowledge(((EncryptedChatMessageAck) chatMessage).getMessageId());
                    }
                    // The reply built by the factory is sent through publish, so its channel comes
                    // from getChannelNameForMessage rather than from the incoming channel.
                    if (isAckEnabled() && chatMessage.getMessageType().isEncryptedMessage()) {
                        EncryptedChatMessage encryptedChatMessage = (EncryptedChatMessage) chatMessage;
                        publish(realmName, ChatMessageFactory.createMessageAck(encryptedChatMessage));
                    }
                } else {
                    log.info("Skipped message from wrong channel: " + channelName + ". Message= " + chatMessage);
                }
            } catch (Exception e) {
                // Logging here keeps the listener from throwing back into the messaging client.
                log.error("Error processing nirvana message " + evt, e);
            }
        }
    }

    /**
     * Disconnects and reconnects are only logged; no session state is changed here.
     */
    private class ConnectionHandler implements nReconnectHandler {

        public void disconnected(nSession session) {
            log.info("Nirvana session unavailable");
        }

        public void reconnected(nSession session) {
            log.info("Nirvana session reconnected");
        }

        /**
         * Answers true on every call, with no limit on attempts.
         */
        public boolean tryAgain(nSession session) {
            return true;
        }

    }

}
