/*
 * Converts body values to bytes and back with two matched pairs: object2ByteArray with
 * byteArray2Object, and asObject2ByteArray with byteArray2ASObject. Bytes must be read back by the
 * pair that wrote them. Each call builds its own streams, so calls share no state. A null result
 * from a reader can mean failure or a null that was serialized, and callers cannot tell these
 * apart.
 */
package com.gallaza.manager.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message bodies: Java serialization (objectType 1) and AMF3 for ActionScript peers (objectType 0).
 * On what does not convert, each method logs and returns null.
 */
public class ObjectConverter {

    private static final Logger log = LoggerFactory.getLogger(ObjectConverter.class);

    public static byte[] object2ByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing flushes ObjectOutputStream's internal block buffer into bos, so that
            // toByteArray sees every byte written.
            oos.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            log.error("object2ByteArray error: " + ex);
            return null;
        }
    }

    public static Object byteArray2Object(byte[] bytes) {
        try {
            // The constructor already reads the stream header, so an empty or truncated array
            // fails here and yields null.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return ois.readObject();
        } catch (Exception ex) {
            log.error("byteArray2Object error: " + ex);
            return null;
        }
    }

    public static byte[] asObject2ByteArray(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A fresh SerializationContext per call means the AMF3 reference tables start empty,
            // so each byte array stands alone.
            Amf3Output output = new Amf3Output(new SerializationContext());
            output.setOutputStream(bos);
            output.writeObject(obj);
            // Flushing pushes any buffered AMF3 output into bos before the bytes are taken.
            output.flush();
            return bos.toByteArray();
        } catch (Exception ex) {
            log.error("asObject2ByteArray error: " + ex);
            return null;
        }
    }

    public static Object byteArray2ASObject(byte[] bytes) {
        try {
            Amf3Input input = new Amf3Input(new SerializationContext());
            input.setInputStream(new ByteArrayInputStream(bytes));
            // Reads a single AMF3 value, and any bytes after it are left unread.
            return input.readObject();
        } catch (Exception ex) {
            log.error("byteArray2ASObject error: " + ex);
            return null;
        }
    }
}
