/*
 * Keeps the latest login/logout chat message for each chat session id, checks logins against
 * server session keys, republishes them to messaging realms, and writes chat traffic to the audit
 * trail. configure builds the connector and must run before start, which opens the subscriptions
 * and schedules checkLogins every minute on a timer thread. Delivered messages enter through
 * onMessage, which updates the shared map. checkLogins, onMessage and getAllLoginLogouts
 * synchronize on the instance, so the timer thread, the delivery callbacks and the admin view
 * never change or read the map at the same time.
 */
package com.db.tradingplus.supportchat.services;

import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.administration.Administrable;
import com.db.tradingplus.server.domain.AuditEventType;
import com.db.tradingplus.server.domain.Session;
import com.db.tradingplus.server.services.audittrail.AuditTrail;
import com.db.tradingplus.server.services.session.SessionRepositoryCache;
import com.db.tradingplus.supportchat.common.BroadcastChatMessage;
import com.db.tradingplus.supportchat.common.ChatCipher;
import com.db.tradingplus.supportchat.common.ChatMessage;
import com.db.tradingplus.supportchat.common.ChatMessagesReceiver;
import com.db.tradingplus.supportchat.common.ChatUtils;
import com.db.tradingplus.supportchat.common.EncryptedChatMessage;
import com.db.tradingplus.supportchat.common.LoginLogoutChatMessage;
import com.db.tradingplus.supportchat.common.MessageType;
import com.db.tradingplus.supportchat.common.MessagingSession;
import com.db.tradingplus.supportchat.common.NirvanaConnector;
import com.zalvavio.nirvana.client.nBaseClientException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class LoginRepublisher implements ChatMessagesReceiver, Configurable, Startable, Administrable
{
	/**
	 * Created only in configure, so calling start, stop or send before configure throws
	 * NullPointerException.
	 */
	private NirvanaConnector 					connector;
	private static final Log 					log 							= LogFactory.getLog(LoginRepublisher.class);
	/**
	 * Raw map from chat session id to the most recent LoginLogoutChatMessage kept for that
	 * session.
	 */
	private Map 								loginLogoutsByChatSessionId;
    private Admin 								admin							= new Admin();
    private ChatCipher 							chatCipher;
	/**
	 * Built once in the constructor; a java.util.Timer cannot schedule again after cancel, so
	 * start after stop throws IllegalStateException.
	 */
	private Timer 								sessionsRefreshTimer;
    /**
     * Added to a message timestamp and compared with System.currentTimeMillis() in checkLogins, so
     * it is in milliseconds.
     */
    private long 								loginExpiryPeriod;
	
	public interface AdminMBean
	{
	    String[] getCachedLoginLogouts();
	}
	
	private class Admin implements AdminMBean
	{
	    public String[] getCachedLoginLogouts()
	    {
	        // Goes through the synchronized getter, so it reads a snapshot array rather than the
	        // live map.
	        LoginLogoutChatMessage[] loginLogoutChatMessages = getAllLoginLogouts();
	        String[] loginLogouts = new String[loginLogoutChatMessages.length];
	        for (int i = 0; i < loginLogouts.length; i++)
            {
	            loginLogouts[i] = loginLogoutChatMessages[i].toString();
            }

	        return loginLogouts;
	    }
	}

	public LoginRepublisher()
	{
		loginLogoutsByChatSessionId = new HashMap();
        chatCipher                  = new ChatCipher();
		sessionsRefreshTimer   		= new Timer();
	}
	
	public void configure(Configuration conf) throws ConfigurationException
	{
		// Avalon's getValueAsLong throws ConfigurationException when the value is missing or not a
		// long, which aborts configuration.
		this.loginExpiryPeriod  = conf.getChild("loginExpiryPeriod").getValueAsLong();
	    connector               = new NirvanaConnector();
	    connector.setUserName				(conf.getChild("serverName").getValue());
	    connector.setKeystoreUrl			(conf.getChild("keystoreUrl").getValue());			
	    connector.setKeystorePassword		(conf.getChild("keystorePassword").getValue());		
	    connector.setKeystoreAlias			(conf.getChild("keystoreAlias").getValue());		    
	    connector.setInChannelName			(conf.getChild("inChannel").getValue());	    
	    connector.setLoginChannelName	    (conf.getChild("loginChannel").getValue());		    
	    connector.setOutChannelName		    (conf.getChild("outChannel").getValue());		    
	    connector.setNirvanaUserName		(conf.getChild("nirvanaUsername").getValue());		    
        connector.setAutoLogin				(true);

        String realms[] = ChatUtils.parseStringArray(conf.getChild("realmUrls").getValue());
        for (int i = 0; i < realms.length; i++)
        {
            // Each realm URL is registered under its own string as name, with itself as the only
            // URL.
            connector.addRealm(realms[i], new String[] { realms[i] });
        }
	}
	
	public void start() throws Exception
    {
        log.info("Starting Hearbeat Republisher");
        connectToNirvana(); 
		// The first run comes 100 ms after start and later runs every 60,000 ms, all on the
		// timer's own thread.
		sessionsRefreshTimer.schedule(new TimerTask()
		{
			public void run()
			{
				checkLogins();
			}
		}, 100, 60000);
    }
 
	public void stop() throws Exception
    {
        connector.closeAll();
		sessionsRefreshTimer.cancel();
    }

    public synchronized void checkLogins()
    {
		// Iterates a snapshot array, so removing expired entries from the map inside the loop does
		// not disturb the iteration.
		LoginLogoutChatMessage logins[] 	= getHeartbeats();	
		long timestamp			    		= System.currentTimeMillis();
        
		for (int i = 0; i < logins.length; i++)
        {
			LoginLogoutChatMessage login = logins[i];
            // With a timestamp of 1,000 and a period of 300,000, the login stays while now <
            // 301,000; from 301,000 on it is dropped from the cache. A live login is republished
            // only when checkLoginKey reports a first check or a change in authorization.
            if (timestamp < login.getTimestamp() + loginExpiryPeriod)
            {
                if (checkLoginKey(login))
                {
                    connector.publish(login.getRealmName(), login);
                }
            }
            else
            {
                log.info("Removing expiried login from cache: " + login);
                loginLogoutsByChatSessionId.remove(login.getSessionId());
            }
        }
    }

	/**
	 * Not synchronized itself; its only caller, checkLogins, already holds the instance lock.
	 */
	private LoginLogoutChatMessage[] getHeartbeats()
    {
		return (LoginLogoutChatMessage[]) loginLogoutsByChatSessionId.values().toArray(new LoginLogoutChatMessage[0]);
    }

	public void connectToNirvana() throws FileNotFoundException, nBaseClientException, IOException, GeneralSecurityException
	{
        ChatUtils.initSslSystemProperties(connector);
        
        connector.initAllNirvanaSessions(this);
        
	    // The in channel receives login/logout and to-server messages.
	    String loginLogoutWhere = "messageType='" + MessageType.LOGIN_LOGOUT + "'"; 
	    String toServerWhere    = "messageType='" + MessageType.MESSAGE_TO_SERVER + "'";
	    String inSubscription = loginLogoutWhere + " OR " + toServerWhere;
	    
	    connector.addInChannelSubscriberToAllRealms(inSubscription, 0);

	    // The out channel receives broadcasts and from-server messages.
	    String broadcast 		= "messageType='" + MessageType.BROADCAST + "'"; 
	    String fromServerWhere	= "messageType='" + MessageType.MESSAGE_FROM_SERVER + "'";
	    String outSubscription	= broadcast + " OR " + fromServerWhere;
	    
	    connector.addOutChannelSubscriberToAllRealms(outSubscription, 0);
	    
	    // The login channel receives only flagged login/logout messages, which are the ones
	    // onMessage stores in the cache.
	    String where = "messageType='" + MessageType.FLAGGED_LOGIN_LOGOUT + "'"; 
        connector.addLoginChannelSubscriberToAllRealms(where, 0);

	}
	
	public void send(ChatMessage chatMessage) throws nBaseClientException, IOException
	{
	    connector.publishToAllRealms(chatMessage);
	}

	public MessagingSession getSession(String realm)
	{
	    return connector.getSessionByRealm(realm);
	}

	public void onDeliveryFailure(String realm, ChatMessage chatMessage)
	{
		log.error("Unable to deviever messsage: " + chatMessage);
	}

	public synchronized void onMessage(String realmName, String channelName, ChatMessage chatMessage)
	{
		log.debug("OnMessage   " + chatMessage);

		MessageType messageType = chatMessage.getMessageType();
		// Encrypted messages are decrypted in place, then audited with a user label built from the
		// cached login for the same session id.
		if (messageType.isEncryptedMessage())
		{
			EncryptedChatMessage encryptedChatMessage = (EncryptedChatMessage) chatMessage;
			try
			{
				chatCipher.decrypt(encryptedChatMessage);
				LoginLogoutChatMessage loginLogoutChatMessage = (LoginLogoutChatMessage) loginLogoutsByChatSessionId.get(encryptedChatMessage.getSessionId());
				String userString;
				if (encryptedChatMessage.isDirectionFromServer())
				{
					if (loginLogoutChatMessage != null)
					{
						// For server-to-user messages the label reads "sender > recipient", and it
						// falls back to the session id when no login is cached.
						userString = encryptedChatMessage.getUsername() + " > " + loginLogoutChatMessage.getUsername();
					}
					else
					{
						userString = encryptedChatMessage.getUsername() + " > " + encryptedChatMessage.getSessionId();						
					}
				}
				else
				{
					// User-to-server messages are labelled not-authorized unless a cached login
					// exists and is marked authorized.
					if (loginLogoutChatMessage != null && loginLogoutChatMessage.isAuthorized())
					{
						userString = encryptedChatMessage.getUsername();
					}
					else
					{
						userString = "[not-authorized] " + encryptedChatMessage.getUsername();
					}
				}
				logMessage(messageType.getName(), encryptedChatMessage.getMessageText(), userString);
			}
			catch (Exception e)
			{
				// Any decryption or audit failure is logged and the message is dropped, without
				// leaving the method by exception.
				log.error("Unable to decrypt message " + chatMessage, e);
			}
		}
		else
		{
			if (messageType == MessageType.LOGIN_LOGOUT)
			{
				LoginLogoutChatMessage loginLogoutChatMessage = (LoginLogoutChatMessage) chatMessage;
				try
				{
					// Online logins are not cached on this path; they are checked and republished.
					// Offline ones replace the cached entry.
					if (loginLogoutChatMessage.isOnline())
					{
						// The return value is ignored here; the call is made for setting the
						// authorized and flagged state before the message is published.
						checkLoginKey(loginLogoutChatMessage);
						log.info("Republishing login " + loginLogoutChatMessage);
						connector.publish(realmName, loginLogoutChatMessage);
					}
					else
					{
					    LoginLogoutChatMessage oldLogin = (LoginLogoutChatMessage) loginLogoutsByChatSessionId.get(loginLogoutChatMessage.getSessionId());
						// A cached online login superseded by a logout is purged from its realm
						// before the logout takes its place.
						if (oldLogin != null && oldLogin.isOnline())
						{
						    purgeMessage(oldLogin);
						}
						loginLogoutsByChatSessionId.put(loginLogoutChatMessage.getSessionId(), loginLogoutChatMessage);
					}
				}
				catch (Exception e)
				{
					log.error("Unable to republish login: "	+ loginLogoutChatMessage, e);
				}
			}
			else if (messageType == MessageType.BROADCAST)
			{
			    BroadcastChatMessage broadcastChatMessage = (BroadcastChatMessage) chatMessage;
				logMessage(messageType.getName() + ":" + broadcastChatMessage.getChannelId(), broadcastChatMessage.getMessage(), broadcastChatMessage.getUserName());
			}
			else if (messageType == MessageType.FLAGGED_LOGIN_LOGOUT)
			{
			    LoginLogoutChatMessage newLogin = (LoginLogoutChatMessage) chatMessage;
			    LoginLogoutChatMessage oldLogin = (LoginLogoutChatMessage) loginLogoutsByChatSessionId.get(newLogin.getSessionId());
			    // With no cached entry the flagged message is stored. A cached online entry is
			    // replaced and purged. A cached offline entry is removed and purged, and the new
			    // message is not stored.
			    if (oldLogin == null)
			    {
			        loginLogoutsByChatSessionId.put(newLogin.getSessionId(), newLogin);
			    }
			    else
			    {
			        if (oldLogin.isOnline())
			        {
			            loginLogoutsByChatSessionId.put(newLogin.getSessionId(), newLogin);
			            purgeMessage(oldLogin);
			        }
			        else
			        {
			            loginLogoutsByChatSessionId.remove(newLogin.getSessionId());
			            purgeMessage(oldLogin);
			        }
			    }
			}
		}
	}

	/**
	 * Looks up the server session by the message username under "DBAG" and decides authorization
	 * by comparing session keys. It returns true on the first check of a message, which also marks
	 * it flagged, and on later checks only when authorization has changed.
	 */
	private boolean checkLoginKey(LoginLogoutChatMessage loginLogoutChatMessage)
    {
        SessionRepositoryCache sessionCache = (SessionRepositoryCache) Registry.getInstance().lookup("SessionRepositoryCache");
        Session session = sessionCache.findOrCreateSessionByUserPK(UserPK.valueOf(loginLogoutChatMessage.getUsername(), "DBAG"));
	    boolean authorized;
        if (session.isLoggedIn())
        {
            // the chat key is cut or zero-padded to the session key length before comparing
            byte[] sessionKeyFromDb = session.getSessionKey();
            byte[] sessionKeyArr = new byte[sessionKeyFromDb.length];
            byte[] sessionKeyFromChat = loginLogoutChatMessage.getSessionKey().getKeyBytes();
            // With a 16-byte session key, a 20-byte chat key is compared on its first 16 bytes. An
            // 8-byte chat key matches only if the session key's last 8 bytes are zero.
            System.arraycopy(sessionKeyFromChat, 0, sessionKeyArr, 0, Math.min(sessionKeyArr.length, sessionKeyFromChat.length));
	       
            authorized = Arrays.equals(sessionKeyArr, session.getSessionKey());
        }
        else
        {
            authorized = false;
        }
        
        if (loginLogoutChatMessage.isFlagged())
        {
            boolean wasAuthorized = loginLogoutChatMessage.isAuthorized();
            loginLogoutChatMessage.setAuthorized(authorized);
            // An already flagged message returns false when it was authorized before and still is,
            // so checkLogins does not republish it.
            return wasAuthorized != authorized;
        }
        else
        {
            loginLogoutChatMessage.setAuthorized(authorized);
            loginLogoutChatMessage.setFlagged(true);
            return true;
        }
    }

    private void purgeMessage(ChatMessage chatMessage)
    {
        log.info("Purging message " + chatMessage);
	    // Purges from the realm recorded in the message itself, not from the realm it arrived on.
	    connector.purge(chatMessage.getRealmName(), chatMessage);
    }

    private void logMessage(String type, String message, String userId)
	{
		// An empty text is audited as a single space; a null text throws NullPointerException
		// here.
		if (message.equals(""))
		{
			message = " ";
		}

		// The audit service is looked up in the registry on every call, not cached.
		AuditTrail audit = (AuditTrail) Registry.getInstance().lookup("AuditTrail");
		audit.audit(AuditEventType.CHAT_MESSAGE, message, type, userId, "DBAG");
		log.debug(type + ": " + message + ", username= " + userId);
	}

    public synchronized LoginLogoutChatMessage[] getAllLoginLogouts()
    {
        // Returns a fresh array, so callers may hold it without the lock while the map keeps
        // changing.
        return (LoginLogoutChatMessage[]) loginLogoutsByChatSessionId.values().toArray(new LoginLogoutChatMessage[0]);
    }
    
    public Object getAdmin()
    {
        return admin;
    }

    public void onRealmOnline(String realmUrl, String channelName)
    {
        // Only logs; no subscription or cache state is changed when a realm comes online.
        log.info("Channel " + channelName + " on realm " + realmUrl + " is online");
    }
}
