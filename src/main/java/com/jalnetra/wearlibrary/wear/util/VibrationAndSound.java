package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

/**
 * Plays the stored vibrate patterns and notification sounds.
 * <p>
 * A pattern is comma-separated milliseconds, alternately off and on and starting with off, as
 * {@link Vibrator#vibrate(long[], int)} takes them, e.g. "0,200,100,200". A sound is a ringtone
 * uri string. For both, "default" means the system default and an empty string means none. A
 * volume is a whole percentage of the stream's volume, "0" to "100", or "default" for all of it.
 */
public class VibrationAndSound {

    /** The system's default notification vibration. */
    private static final long[] DEFAULT_PATTERN = {0, 250, 250, 250};

    /**
     * Vibrates the pattern now. In theater mode it stays still unless vibrateInTheaterMode is set.
     */
    public static void playPattern(Context context, String pattern, boolean vibrateInTheaterMode) {
        if (!vibrateInTheaterMode && Settings.Global.getInt(context.getContentResolver(), "theater_mode_on", 0) == 1) {
            return;
        }
        long[] timings = parsePattern(pattern);
        vibrate(context, timings != null ? timings : DEFAULT_PATTERN);
    }

    /**
     * Plays the sound now at the volume; "default" plays the system's notification sound.
     */
    public static void playNotificationSound(Context context, String soundResource, String soundVolume) {
        if (soundResource.length() == 0) {
            return;
        }
        Uri uri = "default".equals(soundResource) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(soundResource);
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone == null) {
            return;
        }
        if (!"default".equals(soundVolume)) {
            ringtone.setVolume(Integer.parseInt(soundVolume) / 100f);
        }
        ringtone.play();
    }

    /**
     * Sets the card's vibration; "default" gives the system's default vibration.
     */
    public static void setCardVibratePattern(Context context, NotificationCompat.Builder builder, String pattern) {
        // From Android 8 NotificationCompat drops a card's own vibration (its channel alerts), so
        // the pattern plays now, as the sound does; an alarm card vibrates in theater mode too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playPattern(context, pattern, Notification.CATEGORY_ALARM.equals(builder.build().category));
            return;
        }
        long[] timings = parsePattern(pattern);
        if (timings == null) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            builder.setVibrate(timings);
        }
    }

    /**
     * A short tap, e.g. on a long press.
     */
    public static void playTouchFeedback(Context context) {
        vibrate(context, new long[]{0, 30});
    }

    /**
     * The pattern's timings, null for "default" and an empty array for "".
     */
    private static long[] parsePattern(String pattern) {
        if ("default".equals(pattern)) {
            return null;
        }
        if (pattern.length() == 0) {
            return new long[0];
        }
        String[] parts = pattern.split(",");
        long[] timings = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            timings[i] = Long.parseLong(parts[i].trim());
        }
        return timings;
    }

    private static void vibrate(Context context, long[] timings) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (timings.length > 0) {
            vibrator.vibrate(timings, -1);
        }
    }
}
