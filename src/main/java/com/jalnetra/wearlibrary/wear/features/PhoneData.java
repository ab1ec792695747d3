package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the phone for data. A selector (a Serializable request) is matched by content, its
 * serialized bytes. The last answer of each selector is kept as bytes, and every caller gets its
 * own copy. An answer equal to the kept one reaches no one; callers already have it.
 */
public class PhoneData implements Connection.Protocol {

    private final static String QUERY = "/phone_data/query";
    private final static String RELOAD = "/phone_data/reload";

    /** Gets the answers on the main thread. */
    public interface PhoneDataCallback<T> {
        Context getContext();

        void onDataReceived(T data);
    }

    /** Hears, on the main thread, every new answer of one selector class. */
    public interface PhoneDataListener<S, T> {
        void onDataChanged(S selector, T previous, T data);
    }

    private final Map<String, byte[]> answers = new HashMap<>();
    /** Touched on the main thread only, like listeners. */
    private final Map<String, List<PhoneDataCallback<Object>>> callbacks = new HashMap<>();
    private final Map<Class<?>, List<PhoneDataListener<Object, Object>>> listeners = new HashMap<>();
    private Connection connection;
    private Handler handler;

    /**
     * Hands the kept answer at once when there is one, and asks the phone (with allowEmpty set).
     * The callback, which may be null, gets each later new answer of an equal selector for as long
     * as its context is not a finishing or destroyed activity.
     */
    @SuppressWarnings("unchecked")
    public static <T> void query(Context context, Serializable selector, final PhoneDataCallback<T> callback) {
        final PhoneData phoneData = Connection.get(context, PhoneData.class);
        byte[] selectorBytes = Payload.toBytes(selector);
        final String key = new String(selectorBytes, StandardCharsets.ISO_8859_1);
        if (callback != null) {
            phoneData.handler.post(() -> {
                List<PhoneDataCallback<Object>> list = phoneData.callbacks.get(key);
                if (list == null) {
                    phoneData.callbacks.put(key, list = new ArrayList<>());
                }
                list.add((PhoneDataCallback<Object>) callback);
                byte[] answer = phoneData.answer(key);
                if (answer != null) {
                    callback.onDataReceived((T) Payload.fromBytes(answer));
                }
            });
        }
        phoneData.connection.sendMessage(QUERY, selectorBytes);
    }

    /** Has the phone load the data again; a new answer reaches the callbacks and listeners. */
    public static void reload(Context context, Serializable selector) {
        Connection.get(context, PhoneData.class).connection.sendMessage(RELOAD, Payload.toBytes(selector));
    }

    /** A copy of the kept answer, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, Serializable selector) {
        byte[] answer = Connection.get(context, PhoneData.class).answer(new String(Payload.toBytes(selector), StandardCharsets.ISO_8859_1));
        return answer != null ? (T) Payload.fromBytes(answer) : null;
    }

    /** Adds a listener of every new answer of that selector class. Call on the main thread. */
    @SuppressWarnings("unchecked")
    public static <S, T> void addListener(Context context, Class<S> selectorClass, PhoneDataListener<S, T> listener) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        List<PhoneDataListener<Object, Object>> list = phoneData.listeners.get(selectorClass);
        if (list == null) {
            phoneData.listeners.put(selectorClass, list = new ArrayList<>());
        }
        list.add((PhoneDataListener<Object, Object>) listener);
    }

    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
        handler = new Handler(Looper.getMainLooper());
    }

    /** An answer of the phone: the selector's bytes and the data's bytes. */
    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {
        ObjectInputStream in = new ObjectInputStream(stream);
        final byte[] selector = (byte[]) in.readObject();
        final byte[] data = (byte[]) in.readObject();
        handler.post(() -> onAnswer(selector, data));
    }

    private synchronized byte[] answer(String key) {
        return answers.get(key);
    }

    private void onAnswer(byte[] selector, byte[] data) {
        String key = new String(selector, StandardCharsets.ISO_8859_1);
        byte[] previous;
        synchronized (this) {
            previous = answers.put(key, data);
        }
        if (Arrays.equals(previous, data)) {
            return;
        }
        List<PhoneDataCallback<Object>> list = callbacks.get(key);
        if (list != null) {
            for (PhoneDataCallback<Object> callback : new ArrayList<>(list)) {
                Context context = callback.getContext();
                if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    list.remove(callback);
                } else {
                    callback.onDataReceived(Payload.fromBytes(data));
                }
            }
        }
        Object selectorObject = Payload.fromBytes(selector);
        List<PhoneDataListener<Object, Object>> selectorListeners = listeners.get(selectorObject.getClass());
        if (selectorListeners != null) {
            for (PhoneDataListener<Object, Object> listener : selectorListeners) {
                listener.onDataChanged(selectorObject, previous != null ? Payload.fromBytes(previous) : null, Payload.fromBytes(data));
            }
        }
    }
}
