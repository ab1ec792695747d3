package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the actions the watch sends: each on the queue of the executor registered for its class.
 * The answer, success or the failure's text, goes back to the watch. Also opens the activities
 * that the watch's PhoneIntents asks for.
 */
public class PhoneActions implements Connection.Protocol {

    private final static String EXECUTE = "/phone_action/execute";
    private final static String RESULT = "/phone_action/result";
    private final static String OPEN_ACTIVITY = "/phone_action/open_activity";

    /** Runs one action; an exception fails it, with the exception's text. */
    public interface PhoneActionExecutor<A> {
        void execute(String node, A action) throws Exception;
    }

    /** A failure whose text is shown on the watch: given, or a string resource of the phone. */
    public static class PhoneActionException extends Exception {
        private final int messageResId;

        public PhoneActionException(String message) {
            super(message);
            messageResId = 0;
        }

        public PhoneActionException(int messageResId) {
            this.messageResId = messageResId;
        }

        /** The text, with a resource id turned into its string. */
        public String getMessage(Context context) {
            return messageResId != 0 ? context.getString(messageResId) : getMessage();
        }
    }

    private static class Registration {
        final ExecutionQueue queue;
        final PhoneActionExecutor<Object> executor;

        Registration(ExecutionQueue queue, PhoneActionExecutor<Object> executor) {
            this.queue = queue;
            this.executor = executor;
        }
    }

    private final Map<Class<?>, Registration> registrations = new ConcurrentHashMap<>();
    private Context context;
    private Connection connection;

    @SuppressWarnings("unchecked")
    public static <A> void register(Context context, ExecutionQueue queue, Class<A> actionClass, PhoneActionExecutor<A> executor) {
        Connection.get(context, PhoneActions.class).registrations.put(actionClass, new Registration(queue, (PhoneActionExecutor<Object>) executor));
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * An action comes as its id and the action; the answer is the id and the failure text, null
     * on success. An action without an executor gets no answer, so the watch times out.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(final String node, String path, Connection.MessageInputStream stream) throws Exception {
        ObjectInputStream in = new ObjectInputStream(stream);
        if (path.equals(OPEN_ACTIVITY)) {
            final Intent intent = new Intent().setClassName(context, (String) in.readObject());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for (Map.Entry<String, String> extra : ((Map<String, String>) in.readObject()).entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
        } else if (path.equals(EXECUTE)) {
            final Object id = in.readObject();
            final Object action = in.readObject();
            final Registration registration = registrations.get(action.getClass());
            if (registration == null) {
                Log.d("PhoneActions", "no executor for " + action.getClass().getName());
                return;
            }
            registration.queue.post(() -> {
                String error = null;
                try {
                    registration.executor.execute(node, action);
                } catch (PhoneActionException e) {
                    error = e.getMessage(context);
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                Log.d("PhoneActions", action.getClass().getSimpleName() + (error == null ? " done" : " failed: " + error));
                connection.sendMessage(RESULT, Payload.toBytes(id, error));
            });
        }
    }
}
