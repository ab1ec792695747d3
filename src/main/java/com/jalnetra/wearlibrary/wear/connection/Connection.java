package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.DeviceLink;
import com.jalnetra.wearlibrary.wear.features.DeviceState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearActions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The watch's end of the link to the phone. addApi sets it up with the watch's protocols; each
 * message from the phone goes to the protocol that owns the start of its path.
 */
public class Connection {

    /** A feature that talks to the phone over the connection. */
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

    /** Path prefix to the protocol that owns it. */
    private final Map<String, Protocol> protocols = new LinkedHashMap<>();

    /**
     * Sets the watch side up: registers and inits its protocols and connects them. Runs on the
     * main thread, whose looper the protocols' handlers use.
     */
    public static void addApi(Context context) {
        Connection connection = new Connection();
        Context appContext = context.getApplicationContext();
        connection.add(appContext, "/device_", new DeviceState());
        connection.add(appContext, "/phone_data/", new PhoneData());
        connection.add(appContext, "/phone_action/", new PhoneActions());
        connection.add(appContext, "/wear_action/", new WearActions());
        instance = connection;
        DeviceLink.setReceiver(false, connection::route);
        for (Protocol protocol : connection.protocols.values()) {
            protocol.onConnected();
        }
    }

    /** The registered protocol of that class, or null. */
    public static <T> T get(Context context, Class<T> type) {
        Connection connection = instance;
        if (connection != null) {
            for (Protocol protocol : connection.protocols.values()) {
                if (type.isInstance(protocol)) {
                    return type.cast(protocol);
                }
            }
        }
        return null;
    }

    /** Sends a message to the phone. */
    public void sendMessage(String path, byte[] data) {
        DeviceLink.send(true, path, data);
    }


    private void add(Context context, String pathPrefix, Protocol protocol) {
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
