package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the phone to run an action, which its PhoneActions hands to the executor registered for the
 * action's class.
 */
public class PhoneActions implements Connection.Protocol {

    private final static String EXECUTE = "/phone_action/execute";

    /**
     * How long the watch waits for the answer. Longer than the two minutes a picture message may
     * wait for its send result on the phone.
     */
    private final static long TIMEOUT_MS = 150000;

    /** Gets the outcome on the main thread: one of the three, once. */
    public interface PhoneActionCallback {
        void onSuccess();

        void onFail(String error);

        void onTimeout();
    }

    private final Map<Long, PhoneActionCallback> pending = new HashMap<>();
    private long lastId;
    Connection connection;
    private Handler handler;

    /**
     * Sends the action. Without an answer in TIMEOUT_MS the callback (which may be null) gets
     * onTimeout, and a later answer is dropped.
     */
    public static void execute(Context context, Serializable action, final PhoneActionCallback callback) {
        final PhoneActions phoneActions = Connection.get(context, PhoneActions.class);
        final long id;
        synchronized (phoneActions) {
            id = ++phoneActions.lastId;
            if (callback != null) {
                phoneActions.pending.put(id, callback);
            }
        }
        if (callback != null) {
            phoneActions.handler.postDelayed(() -> {
                if (phoneActions.take(id) != null) {
                    callback.onTimeout();
                }
            }, TIMEOUT_MS);
        }
        phoneActions.connection.sendMessage(EXECUTE, Payload.toBytes(id, action));
    }

    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
        handler = new Handler(Looper.getMainLooper());
    }

    /** An answer: the action's id and the failure text, null on success. */
    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {
        ObjectInputStream in = new ObjectInputStream(stream);
        final long id = (Long) in.readObject();
        final String error = (String) in.readObject();
        handler.post(() -> {
            PhoneActionCallback callback = take(id);
            if (callback == null) {
                return;
            }
            if (error == null) {
                callback.onSuccess();
            } else {
                callback.onFail(error);
            }
        });
    }

    private synchronized PhoneActionCallback take(long id) {
        return pending.remove(id);
    }
}
