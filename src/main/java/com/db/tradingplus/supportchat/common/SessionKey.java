/*
 * Derives a triple-DES key and an 8-byte initialisation vector from one raw byte array: bytes 0 to
 * 23 form the key and bytes 24 to 31 the vector. Both are built lazily on first request and
 * cached. Equality and hashing depend only on the raw bytes.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.util.Stringifier;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * class storing a secret key and initialization vector
 * for symmetric encryption
 */
public class SessionKey {

    /**
     * The array passed to the constructor is kept as is, not copied, and getKeyBytes returns that
     * same array.
     */
    byte[] keyBytes;

    private SecretKey secretKey;

    private IvParameterSpec ivParameterSpec;

    public SessionKey(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * A null array throws NullPointerException at the length check. An array longer than 24 bytes
     * is accepted, with only its first 24 bytes used for the key.
     */
    public SecretKey getSecretKey() {
        if (secretKey != null) {
            return secretKey;
        }
        if (keyBytes.length < 24) {
            throw new RuntimeException("Invalid key lenght: " + keyBytes.length);
        }
        // 3des key requires 24 bytes
        byte[] secretKeyBytes = new byte[24];
        System.arraycopy(keyBytes, 0, secretKeyBytes, 0, secretKeyBytes.length);
        // now for symmetric encryption create a the secret key spec
        secretKey = new SecretKeySpec(secretKeyBytes, "DESede");
        return secretKey;
    }

    /**
     * Requires at least 32 bytes even though it reads only bytes 24 to 31. For example, a 24-byte
     * array yields a key but throws here.
     */
    public IvParameterSpec getIvParameterSpec() {
        if (ivParameterSpec != null) {
            return ivParameterSpec;
        }
        if (keyBytes.length < 32) {
            throw new RuntimeException("Invalid key lenght: " + keyBytes.length);
        }
        byte[] IvBytes = new byte[8];
        System.arraycopy(keyBytes, 24, IvBytes, 0, IvBytes.length);
        ivParameterSpec = new IvParameterSpec(IvBytes);
        return ivParameterSpec;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SessionKey that = (SessionKey) o;

        return Arrays.equals(keyBytes, that.keyBytes);
    }

    /**
     * Matches the Arrays.hashCode formula, so it agrees with the Arrays.equals test in equals. For
     * example, bytes {1, 2} give 31*(31*1+1)+2 = 994, and a null array gives 0.
     */
    public int hashCode() {
        if (keyBytes == null) return 0;
        int i;
        int hash = 1;
        for (i = 0; i < keyBytes.length; i++) {
            hash = 31 * hash + keyBytes[i];
        }
        return hash;
    }

    public String toString() {
        Stringifier ret = new Stringifier(this);
        // the key is secret: only its length is shown
        ret.add("keyLength", keyBytes == null ? 0 : keyBytes.length);
        return ret.toString();
    }
}
