package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.Payload;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.util.HashMap;
import java.util.Map;

public class PhoneIntents {

    private final static String OPEN_ACTIVITY = "/phone_action/open_activity";

    /**
     * Opens the activity of that class on the phone, in a new task, with the String extras. The
     * phone's PhoneActions opens it.
     */
    public static void openActivity(Context context, String className, Map<String, String> extras) {
        Connection.get(context, PhoneActions.class).connection.sendMessage(OPEN_ACTIVITY, Payload.toBytes(className, new HashMap<>(extras)));
    }
}
