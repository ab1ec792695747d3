package com.jalnetra.util;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores data per key in a private file of the app, written and read with object streams.
 */
public class PersistantData {

    /**
     * Reads what a SaveCallback wrote.
     */
    public interface LoadCallback {
        void load(ObjectInputStream in) throws IOException;
    }

    /**
     * Writes the data of one key.
     */
    public interface SaveCallback {
        void save(ObjectOutputStream out) throws IOException;
    }

    /**
     * Hands the stored data of the key to the callback. Returns true when it was read through,
     * false when nothing is stored or reading failed.
     */
    public static boolean load(Context context, String key, LoadCallback callback) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName(key)))) {
            callback.load(in);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            Log.d("PersistantData", "Cannot load " + key + ": " + e);
            return false;
        }
    }

    /**
     * The object stored under the key, or defaultValue when nothing (readable) is stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T load(Context context, String key, T defaultValue) {
        Object[] value = { defaultValue };
        load(context, key, new LoadCallback() {
            @Override
            public void load(ObjectInputStream in) throws IOException {
                try {
                    value[0] = in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        });
        return (T) value[0];
    }

    /**
     * Replaces the stored data of the key with what the callback writes.
     */
    public static void save(Context context, String key, SaveCallback callback) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName(key), Context.MODE_PRIVATE))) {
            callback.save(out);
        } catch (IOException e) {
            Log.d("PersistantData", "Cannot save " + key + ": " + e);
        }
    }

    /**
     * Stores the (serializable) object under the key.
     */
    public static void save(Context context, String key, final Object value) {
        save(context, key, new SaveCallback() {
            @Override
            public void save(ObjectOutputStream out) throws IOException {
                out.writeObject(value);
            }
        });
    }

    private static String fileName(String key) {
        return "PersistantData_" + key;
    }
}
