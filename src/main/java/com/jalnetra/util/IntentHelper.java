package com.jalnetra.util;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Puts objects into intents as serialized bytes, so the receiver always gets its own copy, as it
 * does when the intent crosses processes.
 */
public class IntentHelper {

    /**
     * Stores the serialized value under the key, replacing any earlier value.
     */
    public static void putExtra(Intent intent, String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            intent.putExtra(key, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new copy of the object stored under the key, or null when the intent has no such extra.
     */
    public static Object getObject(Intent intent, String key) {
        byte[] data = intent.getByteArrayExtra(key);
        if (data == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
