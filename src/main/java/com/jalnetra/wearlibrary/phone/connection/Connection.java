package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.DeviceLink;
import com.jalnetra.wearlibrary.phone.features.DeviceState;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.features.WearActions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's end of the link to the watch. It sets itself up on first use, so the phone features
 * need no start; each message from the watch goes to the protocol that owns the start of its path.
 */
public class Connection {

    /** A feature that talks to the watch over the connection. */
    public interface Protocol {
        void init(Context context, Connection connection);

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        void onMessageReceived(String node, String path, MessageInputStream stream) throws Exception;

        default void onChannelOpened(String node, String path, ChannelInputStream input, ChannelOutputStream output) throws Exception {
        }
    }

    /** The bytes of a received message. */
    public static class MessageInputStream extends ByteArrayInputStream {
        public MessageInputStream(byte[] data) {
            super(data);
        }
    }

    /** The incoming side of a channel. Nothing opens channels here. */
    public abstract static class ChannelInputStream extends InputStream {
    }

    /** The outgoing side of a channel. Nothing opens channels here. */
    public abstract static class ChannelOutputStream extends OutputStream {
    }

    private static Connection instance;

    private final Context context;
    /** Path prefix to the protocol that owns it. */
    private final Map<String, Protocol> protocols = new LinkedHashMap<>();

    /**
     * The registered protocol of that class, or null. The first call (and the first one with
     * another application) sets the connection up with the phone's protocols.
     */
    public static synchronized <T> T get(Context context, Class<T> type) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new Connection(appContext);
        }
        for (Protocol protocol : instance.protocols.values()) {
            if (type.isInstance(protocol)) {
                return type.cast(protocol);
            }
        }
        return null;
    }

    private Connection(Context context) {
        this.context = context;
        add("/device_", new DeviceState());
        add("/phone_data/", new PhoneData());
        add("/phone_action/", new PhoneActions());
        add("/wear_action/", new WearActions());
        DeviceLink.setReceiver(true, this::route);
        for (Protocol protocol : protocols.values()) {
            protocol.onConnected();
        }
    }

    /** Sends a message to the watch. */
    public void sendMessage(String path, byte[] data) {
        DeviceLink.send(false, path, data);
    }


    private void add(String pathPrefix, Protocol protocol) {
        protocol.init(context, this);
        protocols.put(pathPrefix, protocol);
    }

    private void route(String node, String path, byte[] data) {
        for (Map.Entry<String, Protocol> entry : protocols.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                try {
                    entry.getValue().onMessageReceived(node, path, new MessageInputStream(data));
                } catch (Exception e) {
                    Log.d("Connection", "message " + path + " failed", e);
                }
                return;
            }
        }
        Log.d("Connection", "no protocol for " + path);
    }
}
