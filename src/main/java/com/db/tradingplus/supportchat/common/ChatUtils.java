/*
 * Sets up JVM-wide SSL settings from a chat connector's keystore and derives the user name from a
 * certificate. It also offers static helpers the chat code shares: loading and saving property
 * files from the classpath or home directory, converting between Properties and nEventProperties,
 * parsing comma lists, shuffling realm URLs and building 32-byte session keys.
 * initSslSystemProperties runs its steps in a fixed order: it resolves the keystore path,
 * publishes it through system properties, loads the keystore once to check the password, and then
 * reads the certificate. The only mutable state is the lazily cached default encoding.
 */
package com.db.tradingplus.supportchat.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ChatUtils {
    private static Log log = LogFactory.getLog(ChatUtils.class);

    /**
     * Filled on the first call to getDefaultSystemEncoding and reused after that; null means it
     * has not been computed yet.
     */
    private static String defaultSystemEncoding;

    /**
     * Sets the SSL system properties to the keystore and sets the nirvana username from the keystore certificate.
     * If a user name is set and the keystore alias is "test", the provided nirvana username is kept instead.
     */
    public static void initSslSystemProperties(NirvanaConnector connector) throws IOException, GeneralSecurityException {
        log.info("Initialising keystore. Default dir is " + System.getProperty("user.dir"));

        String keyStorePath = null;

        // try to get keystore from classpath and copy it to the home directory
        URL sslStoreUrl = ChatUtils.getResource(connector.getKeystoreUrl());
        String homeDir = System.getProperty("user.home");
        if (sslStoreUrl != null && homeDir != null) {
            File keyStoreFile = new File(new File(homeDir), connector.getKeystoreUrl());
            keyStorePath = keyStoreFile.getCanonicalPath();
            copy(sslStoreUrl, keyStorePath);

            log.info("keystore file found: " + keyStorePath);
        } else {
            // Without a classpath resource, the home directory copy is used if it exists.
            // Otherwise the configured value is passed through unchanged, and FileInputStream
            // resolves it against the working directory.
            if (homeDir != null) { // try to get keystore file from home directory
                File keyStoreFileHomeDir = new File(new File(homeDir), connector.getKeystoreUrl());
                if (keyStoreFileHomeDir.exists()) {
                    keyStorePath = keyStoreFileHomeDir.getCanonicalPath();
                }
            }
            if (keyStorePath == null) keyStorePath = connector.getKeystoreUrl();
        }

        // These are JVM-wide settings: the same file and password serve as both trust store and
        // key store for every SSL connection opened afterwards in this process.
        System.setProperty("javax.net.ssl.trustStore", keyStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", connector.getKeystorePassword());
        System.setProperty("javax.net.ssl.keyStore", keyStorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", connector.getKeystorePassword());

        // Loading the keystore here makes a missing file or a wrong password fail with an
        // exception before any user name is read.
        checkKeyStorePassword(keyStorePath, connector.getKeystorePassword());

        if (connector.getUserName() != null && "test".equalsIgnoreCase(connector.getKeystoreAlias())) { // use provided user name
            log.info("using nirvana username - " + connector.getNirvanaUserName());
        } else { // get user name from certificate
            // The CN read from the certificate overwrites whatever nirvana user name the connector
            // held before.
            String userName = getCNFromCert(keyStorePath, connector.getKeystorePassword(), connector.getKeystoreAlias());
            connector.setNirvanaUserName(userName);
            log.info("username from keystore - " + userName);
        }
    }

    /**
     * Looks the name up on this class's loader as given, then once more with a leading slash. It
     * returns null when neither form is found, which callers treat as not on the classpath.
     */
    public static URL getResource(String resourceName) {
        ClassLoader classLoader = ChatUtils.class.getClassLoader();
        URL url = classLoader.getResource(resourceName);
        if (url == null) {
            url = classLoader.getResource("/" + resourceName);
        }
        return url;
    }

    /**
     * Loads the keystore with the given password and returns the CN of the chosen certificate's
     * subject. A null alias picks the first alias the keystore enumerates; if the keystore is
     * empty, nextElement then throws NoSuchElementException.
     */
    private static String getCNFromCert(String keyStorePath, String keyStorePassword, String keyStoreAlias) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream is = new FileInputStream(keyStorePath);
        try {
            ks.load(is, keyStorePassword.toCharArray());
        } finally {
            is.close();
        }

        Certificate cert;
        if (keyStoreAlias == null) {
            cert = ks.getCertificate((String) ks.aliases().nextElement());
        } else {
            cert = ks.getCertificate(keyStoreAlias);
        }

        // KeyStore returns a null certificate for an unknown alias, and that case is turned into
        // this exception.
        if (cert == null) {
            throw new GeneralSecurityException("No certificate with alias " + keyStoreAlias);
        }

        Map certProperties = getCertProperties(cert);
        // Null when the subject name has no attribute keyed exactly "CN".
        return(String) certProperties.get("CN");
    }

    /**
     * Reads a properties file found through getResource. A missing resource is reported as an
     * unchecked RuntimeException rather than an IOException, while read errors still surface as
     * IOException.
     */
    public static Properties readProperties(String propertyFile) throws IOException {
        Properties props = new Properties();

        URL resource = getResource(propertyFile);
        if (resource == null) throw new RuntimeException("File " + propertyFile + " does not exist in classpath");

        InputStream is = resource.openStream();
        try {
            props.load(is);
        } finally {
            is.close();
        }
        return props;
    }

    /**
     * Works like readProperties but looks only in user.home; a missing file throws
     * RuntimeException naming both the file and the directory.
     */
    public static Properties readPropertiesFromHomeDir(String propertyFile) throws IOException {
        Properties props = new Properties();

        String homeDir = System.getProperty("user.home");
        File file = new File(new File(homeDir), propertyFile);
        if (file.exists()) {
            InputStream is = new FileInputStream(file);
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } else {
            throw new RuntimeException("File " + propertyFile + " does not exist in home dir " + homeDir);
        }
        return props;
    }

    /**
     * Creates or overwrites the file in user.home; Properties.store writes the fixed header and a
     * date comment before the entries.
     */
    public static void writePropertiesToHomeDir(Properties props, String propertyFile) throws IOException {
        String homeDir = System.getProperty("user.home");
        File file = new File(new File(homeDir), propertyFile);

        FileOutputStream fos = new FileOutputStream(file);
        try {
            props.store(fos, "Support Chat properties file");
        } finally {
            fos.close();
        }
    }

    /**
     * Only loads the keystore and discards it, so a wrong password or an unreadable file surfaces
     * here as an exception.
     */
    private static void checkKeyStorePassword(String keyStorePath, String keyStorePassword) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        InputStream is = new FileInputStream(keyStorePath);
        try {
            ks.load(is, keyStorePassword.toCharArray());
        } finally {
            is.close();
        }
    }

    /**
     * If an existing target cannot be deleted, the method returns without copying and leaves the
     * old file in place, reporting nothing. Otherwise bytes are streamed in 1 KB chunks until read
     * reports the end of the stream.
     */
    private static void copy(URL source, String filename) throws IOException {
        File file = new File(filename);
        if (file.exists() && !file.delete()) {
            return;
        }
        InputStream in = source.openStream();
        OutputStream out = new FileOutputStream(filename);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * Splits the subject DN text on commas and then on '=' into a key-to-value map. For a subject
     * printed as "CN=user1, OU=chat" the map holds "CN" -> "user1" and " OU" -> "chat", because
     * the space after each comma stays on the next key. An attribute without '=' maps to
     * "Unknown", and certificates that are not X.509 are rejected.
     */
    private static Map getCertProperties(Certificate cert) throws GeneralSecurityException {
        if (!(cert instanceof X509Certificate)) {
            throw(new GeneralSecurityException("Certificate must be X509, is " + cert.getType()));
        } else {
            Map certPropertiesByParamNames = new HashMap();
            X509Certificate x509 = (X509Certificate) cert;
            String dn = x509.getSubjectDN().getName();
            StringTokenizer stk = new StringTokenizer(dn, ","); // Split DN into attributes
            while (stk.hasMoreTokens()) {
                StringTokenizer st = new StringTokenizer(stk.nextToken(), "=");
                // Split values
                if (st.hasMoreTokens()) { // First attribute is key
                    String key = st.nextToken();
                    String value = "Unknown";
                    if (st.hasMoreTokens()) { // Second attribute is value
                        value = st.nextToken();
                    }
                    certPropertiesByParamNames.put(key, value);
                }
            }
            return certPropertiesByParamNames;
        }
    }

    /**
     * Reports the charset name an InputStreamReader picks when none is given, which is the
     * platform default. The reader wraps an empty byte array, so nothing is consumed, and the name
     * comes back in the reader's own naming form.
     */
    public static String getDefaultSystemEncoding() {
        if (defaultSystemEncoding == null) {
            defaultSystemEncoding = (new InputStreamReader(new ByteArrayInputStream(new byte[0]))).getEncoding();
        }
        return defaultSystemEncoding;
    }

    /**
     * Copies every key reported by getKeysAsStrings with its raw value, so values that are not
     * Strings are carried over as objects in the resulting Properties.
     */
    public static Properties convertProperties(nEventProperties ep) {
        Properties p = new Properties();
        for(Enumeration keys = ep.getKeysAsStrings(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object value = ep.get(key);
            p.put(key, value);
        }
        return p;
    }

    /**
     * Every value must be a String; the first one that is not stops the copy with a
     * RuntimeException. propertyNames also lists keys from defaults, but get sees only the table
     * itself, so such keys give null and throw as well.
     */
    public static nEventProperties convertProperties(Properties p) {
        nEventProperties ep = new nEventProperties();
        for(Enumeration keys = p.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object value = p.get(key);
            if (value instanceof String) {
                ep.put(key, (String) value);
            } else {
                throw new RuntimeException("property should be a String");
            }
        }
        return ep;
    }

    /**
     * Splits on commas with StringTokenizer, so empty pieces are dropped and spaces are kept:
     * "a,,b" gives {"a","b"} and "a, b" gives {"a"," b"}. A null input gives an empty array.
     */
    public static String[] parseStringArray(String values) {
        if (values == null) return new String[0];
        StringTokenizer tokenizer = new StringTokenizer(values, ",");
        Vector v = new Vector();
        while (tokenizer.hasMoreElements()) {
            v.add(tokenizer.nextElement());
        }
        return (String[]) v.toArray(new String[0]);
    }

    /**
     * Keeps only URLs starting with "ns" or "nh" and drops all others. It alternates between the
     * two groups, picking randomly within each, and once one group is used up the rest of the
     * other follows. Example: ns1, ns2, nh1 gives nsX, nh1, nsY, where X and Y are 1 and 2 in
     * random order.
     */
    public static String[] randomizeRealmUrls(String[] realmUrls) {
        List nspsUrls = new LinkedList();
        List nhpsUrls = new LinkedList();

        for (int i = 0; i < realmUrls.length; i++) {
            if (realmUrls[i].startsWith("ns")) {
                nspsUrls.add(realmUrls[i]);
            } else if (realmUrls[i].startsWith("nh")) {
                nhpsUrls.add(realmUrls[i]);
            }
        }

        List result = new ArrayList();
        Random rand = new Random();
        int count = nspsUrls.size() + nhpsUrls.size();
        // count is the number of kept URLs. Each pass takes up to two, so the later passes find
        // both lists empty and add nothing.
        for (int i = 0; i < count; i++) {
            if (nspsUrls.size() > 0) {
                String url = (String) getRandomListElement(rand, nspsUrls);
                result.add(url);
            }

            if (nhpsUrls.size() > 0) {
                String url = (String) getRandomListElement(rand, nhpsUrls);
                result.add(url);
            }
        }
        // The result length equals count, so the array passed in is filled exactly.
        return (String[]) result.toArray(new String[count]);
    }

    /**
     * Removes the picked element so that no URL is returned twice.
     */
    private static Object getRandomListElement(Random rand, List list) {
        return list.remove(rand.nextInt(list.size()));
    }

    /**
     * A DESede key encodes to 24 bytes, so create32key pads it to 32 with 8 bytes from a second
     * generated key.
     */
    public static byte[] generateSessionKey() throws NoSuchAlgorithmException {
        KeyGenerator gen = KeyGenerator.getInstance("DESede");
        SecretKey key = gen.generateKey();
        return create32key(key.getEncoded());
    }

    /**
     * Keys of 8 to 31 bytes are padded with the leading bytes of a freshly generated 24-byte
     * DESede key, which covers the shortfall since at most 24 bytes are ever needed. Keys of 32
     * bytes or more are cut to the first 32, and a null key or one under 8 bytes throws.
     */
    public static byte[] create32key(byte[] key) throws NoSuchAlgorithmException {
        if (key != null && key.length >= 8) {
            byte[] key32p = new byte[32];
            if (key.length < 32) {
                System.arraycopy(key, 0, key32p, 0, key.length);
                KeyGenerator gen = KeyGenerator.getInstance("DESede");
                SecretKey generatedKey = gen.generateKey();
                System.arraycopy(generatedKey.getEncoded(), 0, key32p, key.length, key32p.length - key.length);
            } else {
                System.arraycopy(key, 0, key32p, 0, key32p.length);
            }
            return key32p;
        } else {
            throw new RuntimeException("Key length is too small: " + (key == null ? 0 : key.length));
        }
    }
}
