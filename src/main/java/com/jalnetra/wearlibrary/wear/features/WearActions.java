/*
 * Runs actions that arrive as serialized objects over the connection, passing each one to the
 * executor registered for its exact class. register reaches the shared WearActions instance
 * through Connection.get and fills the executor map. init builds the main-thread handler that
 * onMessageReceived posts to, so init must run before any message is handled.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the actions the phone sends with its WearActions, each with the executor registered for
 * its class, on the main thread.
 */
public class WearActions implements Connection.Protocol {

    /** Runs one action; an exception is logged. */
    public interface WearActionExecutor<A> {
        void execute(String node, A action) throws Exception;
    }

    /**
     * Keyed by the exact class; a second register for the same class replaces the first executor.
     */
    private final Map<Class<?>, WearActionExecutor<Object>> executors = new ConcurrentHashMap<>();
    private Handler handler;

    @SuppressWarnings("unchecked")
    public static <A> void register(Context context, Class<A> actionClass, WearActionExecutor<A> executor) {
        Connection.get(context, WearActions.class).executors.put(actionClass, (WearActionExecutor<Object>) executor);
    }

    @Override
    public void init(Context context, Connection connection) {
        handler = new Handler(Looper.getMainLooper());
    }

    /** An action: the action object. */
    @Override
    public void onMessageReceived(final String node, String path, Connection.MessageInputStream stream) throws Exception {
        final Object action = new ObjectInputStream(stream).readObject();
        // The lookup uses only the runtime class, so an executor registered for a superclass or
        // interface never matches a subclass instance.
        final WearActionExecutor<Object> executor = executors.get(action.getClass());
        if (executor == null) {
            Log.d("WearActions", "no executor for " + action.getClass().getName());
            return;
        }
        handler.post(() -> {
            try {
                executor.execute(node, action);
            } catch (Exception e) {
                Log.d("WearActions", action.getClass().getSimpleName() + " failed", e);
            }
        });
    }
}
