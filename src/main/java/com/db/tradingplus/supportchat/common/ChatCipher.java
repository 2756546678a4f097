/*
 * Encrypts and decrypts the text of EncryptedChatMessage objects with triple DES in CBC mode,
 * using a key registered per session id through updateSessionKey. encrypt looks up that key,
 * copies it with a fresh random IV, attaches the copy to the message and stores the ciphertext;
 * decrypt uses the key carried on the message, so it needs no lookup. One Cipher instance is
 * shared, so every public method is synchronized to keep each init and doFinal pair unbroken.
 */
package com.db.tradingplus.supportchat.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A class to handle encrypting and decrypting chat messages.
 */
public class ChatCipher
{   
    /**
     * Created lazily by getCipher and reused for every call; reached only from synchronized
     * methods.
     */
    private Cipher c3des;
    
    private Map sessionKeyBySessionId = new HashMap();
    
    private SecureRandom random = new SecureRandom();
    
    private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (c3des != null) return c3des;
        
        c3des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        
        return c3des;
    }
    
    /**
     * Encrypt chat message. Each message gets a fresh IV in the IV bytes (24 to 31) of the key
     * bytes it carries, which decrypt reads.
     * @param chatMessage The message to encrypt.
     */
    public synchronized void encrypt(EncryptedChatMessage chatMessage)
    {
        byte[] ivBytes = new byte[8];
        random.nextBytes(ivBytes);
        // The stored key bytes are cloned so writing the IV leaves the key held in
        // sessionKeyBySessionId unchanged; a missing session key throws here, before anything is
        // encrypted.
        byte[] keyBytes = (byte[]) getSessionKey(chatMessage.getSessionId()).getKeyBytes().clone();
        // An 8-byte IV matches the 64-bit DES block size that CBC mode requires.
        System.arraycopy(ivBytes, 0, keyBytes, 24, ivBytes.length);
        SessionKey sessionKey = new SessionKey(keyBytes);
        
        chatMessage.setSessionKey(sessionKey);
        
        try
        {
            getCipher().init(Cipher.ENCRYPT_MODE, sessionKey.getSecretKey(), sessionKey.getIvParameterSpec());
            
            // Text becomes bytes in the message's own encoding, which decrypt reuses to rebuild
            // the string; PKCS5 padding rounds up to whole 8-byte blocks, so 5 bytes of text give
            // 8 bytes of ciphertext and 8 bytes give 16.
            byte [] messageBytes = getCipher().doFinal(chatMessage.getMessageText().getBytes(chatMessage.getEncoding()));
            
            chatMessage.setMessageBytes(messageBytes);
        }
        catch (InvalidKeyException e) 
        {
            // Each checked failure is rethrown unchecked with the message's toString, so callers
            // need not declare the crypto exceptions.
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (NoSuchAlgorithmException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (NoSuchPaddingException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (IllegalStateException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (IllegalBlockSizeException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (BadPaddingException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
        catch (UnsupportedEncodingException e) 
        {
            throw new RuntimeException("Unable to encrypt chat message " + chatMessage, e);
        }
    }
    
    public synchronized void decrypt(EncryptedChatMessage chatMessage)
    {
        SessionKey sessionKey = chatMessage.getSessionKey();
        try
        {
            getCipher().init(Cipher.DECRYPT_MODE, sessionKey.getSecretKey(), sessionKey.getIvParameterSpec());
            
            // A wrong key or IV, or altered ciphertext, usually surfaces here as
            // BadPaddingException.
            byte[] decryptedBytes = getCipher().doFinal(chatMessage.getMessageBytes());
            
            chatMessage.setMessageText(new String(decryptedBytes, chatMessage.getEncoding()));
        } 
        catch (InvalidKeyException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (InvalidAlgorithmParameterException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (NoSuchAlgorithmException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (NoSuchPaddingException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (UnsupportedEncodingException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (IllegalStateException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (IllegalBlockSizeException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
        catch (BadPaddingException e) 
        {
            throw new RuntimeException("Unable to decrypt chat message " + chatMessage, e);
        }
    }
    
    public synchronized void updateSessionKey(String sessionId, SessionKey sessionKey)
    {
        // Later keys for an id already present are ignored, so a session keeps the key it was
        // first given.
        if (!sessionKeyBySessionId.containsKey(sessionId))
        {
            sessionKeyBySessionId.put(sessionId, sessionKey);
        }
    }
    
    public synchronized SessionKey getSessionKey(String sessionId)
    {
        SessionKey sessionKey = (SessionKey) sessionKeyBySessionId.get(sessionId);
        if (sessionKey != null)
        {
            return sessionKey;
        }
        else
        {
            // Thrown when updateSessionKey was never called for this id, which also makes encrypt
            // fail.
            throw new RuntimeException("Session key is not found for sessionId " + sessionId);
        }
    }
}
