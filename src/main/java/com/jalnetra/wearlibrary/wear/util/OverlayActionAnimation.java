package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Announces an action and runs it after a delay.
 */
public class OverlayActionAnimation {

    /**
     * Shows the text while the delay runs, then runs the action on the main thread. The icon is
     * not shown: a toast carries only the text.
     */
    public static void showDelayedAction(Context context, int iconResId, int textResId, int delayMs, Runnable action) {
        Toast.makeText(context, textResId, Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
    }
}
