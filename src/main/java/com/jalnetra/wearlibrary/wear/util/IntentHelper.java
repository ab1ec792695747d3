package com.jalnetra.wearlibrary.wear.util;

import android.content.Intent;

import java.io.Serializable;

/**
 * The watch library's name for {@link com.jalnetra.util.IntentHelper}: objects travel in intents
 * as serialized copies.
 */
public class IntentHelper {

    public static void putExtra(Intent intent, String key, Serializable value) {
        com.jalnetra.util.IntentHelper.putExtra(intent, key, value);
    }

    /**
     * A copy of the object stored under the key, or null when the intent has no such extra.
     */
    public static Object getObject(Intent intent, String key) {
        return com.jalnetra.util.IntentHelper.getObject(intent, key);
    }
}
