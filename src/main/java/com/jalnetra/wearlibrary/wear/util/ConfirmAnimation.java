package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.widget.Toast;

import com.jalnetra.wearmessages.R;

/**
 * Short confirmations on the watch, shown as a toast.
 */
public class ConfirmAnimation {

    /**
     * Confirms that something opened on the phone.
     */
    public static void showOpenOnPhone(Context context) {
        showOpenOnPhone(context, R.string.opened_on_phone);
    }

    /**
     * Confirms that something opened on the phone, with the given message.
     */
    public static void showOpenOnPhone(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }
}
