/*
 * Formats conversation messages for display. getRelativeTime turns recent messages into "just now"
 * or a count of minutes and falls back to getTime for older ones. getImageCaption and getText both
 * build on getHyperText's marker replacement.
 */
package com.jalnetra.wearmessages;

import android.content.Context;
import android.text.format.DateUtils;

import com.jalnetra.util.HyperTextToText;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;

import java.text.DateFormat;
import java.util.Date;

public class MessageToString {

    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    public static String getTime(Context context, ConversationMessage message) {
        Date now = new Date();
        Date date = new Date(message.date);
        // Same calendar day in the default time zone shows only the time; any other day, including
        // a future one, shows date and time.
        if (now.getYear() == date.getYear() && now.getMonth() == date.getMonth() && now.getDate() == date.getDate()) {
            return timeFormat.format(date);
        } else {
            return dateFormat.format(date);
        }
    }

    public static String getRelativeTime(Context context, ConversationMessage message) {
        long now = System.currentTimeMillis();
        // message.date is in epoch milliseconds. For example, 150 s ago gives 150000 / 60000 = 2
        // minutes, and a future date gives a negative gap and "just now".
        if (now - message.date < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now);
        } else if (now - message.date < DateUtils.HOUR_IN_MILLIS) {
            return context.getString(R.string.minutes, ((int)((now-message.date)/DateUtils.MINUTE_IN_MILLIS))+"");
        } else {
            return getTime(context, message);
        }
    }

    public static String getHyperText(Context context, ConversationMessage message) {
        return message.message
                .replace("$$mms$$", "\uD83D\uDCCE")
                .replace("$$video$$", "\uD83D\uDCCE");
    }

    public static String getImageCaption(Context context, ConversationMessage message) {
        // Removes three character pairs, one of them the pair getHyperText puts in, so only the
        // caption text remains.
        return getHyperText(context, message)
                .replace("\uD83D\uDCF7", "")
                .replace("\uD83D\uDCCE", "")
                .replace("\uD83C\uDFA5", "");
    }

    public static String getText(Context context, ConversationMessage message) {
        return HyperTextToText.getText(context, getHyperText(context, message));
    }
}
