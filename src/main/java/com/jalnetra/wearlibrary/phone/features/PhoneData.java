package com.jalnetra.wearlibrary.phone.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the data the watch and the phone ask for. A selector (a Serializable request) is matched
 * by content, its serialized bytes, since selector classes don't override equals. Each selector
 * class has a loader that runs on its queue, and keeps up to maxEntries answers, fresh for
 * maxAgeMs. The watch asks with allowEmpty set, and so do reloads, whose answers go to the watch;
 * the phone's own queries load with it unset. A null answer is not sent to the watch.
 */
public class PhoneData implements Connection.Protocol {

    private final static String QUERY = "/phone_data/query";
    private final static String ANSWER = "/phone_data/answer";
    private final static String RELOAD = "/phone_data/reload";

    /** Gets an answer on the main thread. */
    public interface PhoneDataCallback<T> {
        Context getContext();

        void onDataReceived(T data);
    }

    public interface PhoneDataLoader<S, T> {
        T loadData(S selector, boolean allowEmpty) throws Exception;
    }

    /**
     * An answer as serialized when loaded (on the queue, where the providers change their objects),
     * or null for a null answer.
     */
    private static class Entry {
        final Object selector;
        final byte[] data;
        final long time = System.currentTimeMillis();

        Entry(Object selector, byte[] data) {
            this.selector = selector;
            this.data = data;
        }
    }

    /** A selector class: its loader, its answers and its activities' callbacks, by selector key. */
    private static class Source {
        final long maxAgeMs;
        final ExecutionQueue queue;
        final PhoneDataLoader<Object, Object> loader;
        final Map<String, Entry> entries;
        final Map<String, List<PhoneDataCallback<Object>>> callbacks = new HashMap<>();

        Source(final int maxEntries, long maxAgeMs, ExecutionQueue queue, PhoneDataLoader<Object, Object> loader) {
            this.maxAgeMs = maxAgeMs;
            this.queue = queue;
            this.loader = loader;
            // In access order, so the least recently used answer goes first.
            entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                    return size() > maxEntries;
                }
            };
        }
    }

    private final Map<Class<?>, Source> sources = new ConcurrentHashMap<>();
    private Connection connection;
    private Handler handler;

    @SuppressWarnings("unchecked")
    public static <S, T> void register(Context context, Class<S> selectorClass, int maxEntries, long maxAgeMs, ExecutionQueue queue, PhoneDataLoader<S, T> loader) {
        Connection.get(context, PhoneData.class).sources.put(selectorClass, new Source(maxEntries, maxAgeMs, queue, (PhoneDataLoader<Object, Object>) loader));
    }

    /**
     * Answers from a fresh entry or loads. The callback of an activity also gets the later answers
     * of the selector, until the activity finishes; other callbacks get one answer.
     */
    @SuppressWarnings("unchecked")
    public static <T> void query(Context context, Object selector, PhoneDataCallback<T> callback) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        if (callback.getContext() instanceof Activity) {
            Source source = phoneData.sources.get(selector.getClass());
            synchronized (source) {
                List<PhoneDataCallback<Object>> list = source.callbacks.get(key(selector));
                if (list == null) {
                    source.callbacks.put(key(selector), list = new ArrayList<>());
                }
                list.add((PhoneDataCallback<Object>) callback);
            }
        }
        phoneData.answer(selector, false, false, (PhoneDataCallback<Object>) callback);
    }

    /** The kept answer, or defaultValue when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, Object selector, T defaultValue) {
        Source source = Connection.get(context, PhoneData.class).sources.get(selector.getClass());
        synchronized (source) {
            Entry entry = source.entries.get(key(selector));
            return entry != null ? (T) Payload.fromBytes(entry.data) : defaultValue;
        }
    }

    /** Loads again and sends the answer to the watch. */
    public static void reload(Context context, Object selector) {
        Connection.get(context, PhoneData.class).answer(selector, true, true, null);
    }

    /** Reloads every kept selector of the class. */
    public static void reload(Context context, Class<?> selectorClass) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        Source source = phoneData.sources.get(selectorClass);
        List<Entry> entries;
        synchronized (source) {
            entries = new ArrayList<>(source.entries.values());
        }
        for (Entry entry : entries) {
            phoneData.answer(entry.selector, true, true, null);
        }
    }

    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
        handler = new Handler(Looper.getMainLooper());
    }

    /** A query or a reload of the watch: the selector. */
    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {
        if (path.equals(QUERY) || path.equals(RELOAD)) {
            answer(new ObjectInputStream(stream).readObject(), path.equals(RELOAD), true, null);
        }
    }

    /**
     * Answers from a fresh entry unless reload is set, else loads on the queue and hands the new
     * answer to the kept callbacks as well.
     */
    private void answer(final Object selector, boolean reload, final boolean toWatch, final PhoneDataCallback<Object> callback) {
        final Source source = sources.get(selector.getClass());
        final String key = key(selector);
        final Entry entry;
        synchronized (source) {
            entry = source.entries.get(key);
        }
        if (!reload && entry != null && System.currentTimeMillis() - entry.time < source.maxAgeMs) {
            if (toWatch) {
                send(key, entry.data);
            }
            if (callback != null) {
                handler.post(() -> callback.onDataReceived(Payload.fromBytes(entry.data)));
            }
            return;
        }
        source.queue.post(() -> {
            final byte[] data;
            try {
                Object value = source.loader.loadData(selector, toWatch);
                data = value != null ? Payload.toBytes(value) : null;
            } catch (Exception e) {
                Log.d("PhoneData", "loading " + selector.getClass().getSimpleName() + " failed", e);
                return;
            }
            synchronized (source) {
                source.entries.put(key, new Entry(selector, data));
            }
            if (toWatch) {
                send(key, data);
            }
            handler.post(() -> deliver(source, key, data, callback));
        });
    }

    /** On the main thread: to the kept callbacks of live activities, and to callback. */
    private void deliver(Source source, String key, byte[] data, PhoneDataCallback<Object> callback) {
        List<PhoneDataCallback<Object>> kept = new ArrayList<>();
        synchronized (source) {
            List<PhoneDataCallback<Object>> list = source.callbacks.get(key);
            if (list != null) {
                for (PhoneDataCallback<Object> c : new ArrayList<>(list)) {
                    Activity activity = (Activity) c.getContext();
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        list.remove(c);
                    } else {
                        kept.add(c);
                    }
                }
            }
        }
        for (PhoneDataCallback<Object> c : kept) {
            c.onDataReceived(Payload.fromBytes(data));
        }
        if (callback != null && !kept.contains(callback)) {
            callback.onDataReceived(Payload.fromBytes(data));
        }
    }

    /** The answer: the selector's bytes and the data's bytes. A null answer is not sent. */
    private void send(String key, byte[] data) {
        if (data != null) {
            connection.sendMessage(ANSWER, Payload.toBytes(key.getBytes(StandardCharsets.ISO_8859_1), data));
        }
    }

    /** The selector's bytes, read as ISO-8859-1 text, which keeps every byte. */
    private static String key(Object selector) {
        return new String(Payload.toBytes(selector), StandardCharsets.ISO_8859_1);
    }
}
