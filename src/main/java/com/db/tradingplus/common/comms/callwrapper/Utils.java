/*
 * Turns a Serializable payload into bytes with Java object serialization and back, so
 * fromByteArray reads what toByteArray wrote. I/O failures come back as RuntimeException, while a
 * class missing on the reading side surfaces as ClassNotFoundException.
 */
package com.db.tradingplus.common.comms.callwrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of message payloads.
 */
public class Utils {
    public static byte[] toByteArray(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffered data into the byte array, so it must
            // come before toByteArray.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Unable to serialize " + object, e);
        }
    }

    public static Object fromByteArray(byte[] data) throws ClassNotFoundException {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to deserialize " + data.length + " bytes", e);
        }
    }
}
