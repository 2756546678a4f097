package com.db.tradingplus.server.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * System helpers.
 */
public class SystemUtils {
    /**
     * Loads the properties file, from the file system or else the class path, into the system
     * properties.
     */
    public static void loadProperties(String file) throws IOException {
        InputStream in;
        // The class path is tried only when the file cannot be opened on disk, so a file on disk
        // takes precedence.
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            in = SystemUtils.class.getClassLoader().getResourceAsStream(file);
            if (in == null) {
                throw new IOException("Server config " + file + " not found");
            }
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            // Loaded values replace existing system properties with the same key.
            System.getProperties().putAll(properties);
        } finally {
            // The stream is closed even when loading fails.
            in.close();
        }
    }
}
