package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.Serializable;

/**
 * Sends actions from the phone to the watch, where the watch's WearActions runs the executor
 * registered for the action's class. No answer comes back.
 */
public class WearActions implements Connection.Protocol {

    private final static String EXECUTE = "/wear_action/execute";

    private Connection connection;

    public static void execute(Context context, Serializable action) {
        Connection.get(context, WearActions.class).connection.sendMessage(EXECUTE, Payload.toBytes(action));
    }

    @Override
    public void init(Context context, Connection connection) {
        this.connection = connection;
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream stream) throws Exception {
    }
}
