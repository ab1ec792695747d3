package com.jalnetra.wearlibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The form in which every payload crosses between the halves: Java serialization, so that neither
 * half holds the other's objects.
 */
public class Payload {

    /** Java serialization of the objects, one after the other. */
    public static byte[] toBytes(Object... objects) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object object : objects) {
                out.writeObject(object);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }

    /** A new copy of the object in the bytes, so no caller shares another's objects; null for null. */
    public static Object fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
