/*
 * Typed read accessors for the app's default shared preferences, each with its own default. The
 * per-conversation notification settings (vibration pattern, sound resource and volume) resolve in
 * three levels: a key for the conversation, then one for its account type, then a global key. A
 * missing value or the string "default" at either of the first two levels falls through to the
 * next. The key-building methods give the exact names these lookups read.
 */
package com.jalnetra.wearmessages;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.util.DefaultSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    /**
     * The choices are stored as one newline-separated string; for example, "Yes\n \n No " yields
     * ["Yes", "No"]. An unset preference splits into a single empty string, which is dropped,
     * giving an empty list.
     */
    public static List<String> getTextChoices(Context context) {
        SharedPreferences sharedPreferences = DefaultSharedPreferences.get(context);
        String[] choices = sharedPreferences.getString("text_choices", "").split("\n");
        List<String> choiceList = new ArrayList<>();
        for (String choice:choices) {
            if (choice.trim().length()>0) {
                choiceList.add(choice.trim());
            }
        }
        return choiceList;
    }

    public static boolean showCards(Context context) {
        return DefaultSharedPreferences.get(context).getBoolean("show_cards", true);
    }

    public static String messagesInCardStyle(Context context) {
        return DefaultSharedPreferences.get(context).getString("messages_card", "conversation");
    }

    public static String getSignature(Context context) {
        return DefaultSharedPreferences.get(context).getString("message_signature", "");
    }

    public static boolean vibrateInConversation(Context context) {
        return DefaultSharedPreferences.get(context).getBoolean("conversation_vibrate", true);
    }

    /**
     * For example, a conversation set to "default" whose type has a pattern returns the type's
     * pattern. If neither level is set, the result is the global value, or "default" when that is
     * unset.
     */
    public static String vibratePattern(Context context, MessagesApi.Conversation conversation) {
        String pattern = DefaultSharedPreferences.get(context).getString(vibrateConversationCardPatternKey(context, conversation), null);
        if (pattern != null && !"default".equals(pattern)) {
            return pattern;
        }
        pattern = DefaultSharedPreferences.get(context).getString(vibrateTypeCardPatternKey(context, conversation), null);
        if (pattern != null && !"default".equals(pattern)) {
            return pattern;
        }
        return DefaultSharedPreferences.get(context).getString(vibrateCardPatternKey(context), "default");
    }

    /**
     * Base name that the conversation and type vibration keys extend; the global pattern itself is
     * stored under it.
     */
    public static String vibrateCardPatternKey(Context context) {
        return "cards_vibrate_pattern";
    }

    public static String vibrateConversationCardPatternKey(Context context, MessagesApi.Conversation conversation) {
        // For example, account id "a1" and conversation id "42" give
        // "cards_vibrate_pattern_conversation_a1_42".
        return vibrateCardPatternKey(context)+"_conversation_"+conversation.account.id+"_"+conversation.id;
    }

    public static String vibrateTypeCardPatternKey(Context context, MessagesApi.Conversation conversation) {
        // For example, an account of type "Sms" gives "cards_vibrate_pattern_type_Sms".
        return vibrateCardPatternKey(context)+"_type_"+conversation.account.type;
    }

    /**
     * Same three-level fall-through as vibratePattern, on the sound resource keys.
     */
    public static String soundResource(Context context, MessagesApi.Conversation conversation) {
        String resource = DefaultSharedPreferences.get(context).getString(soundResourceConversationCardKey(context, conversation), null);
        if (resource != null && !"default".equals(resource)) {
            return resource;
        }
        resource = DefaultSharedPreferences.get(context).getString(soundResourceTypeCardKey(context, conversation), null);
        if (resource != null && !"default".equals(resource)) {
            return resource;
        }

        return DefaultSharedPreferences.get(context).getString(soundResourceCardKey(context), "default");
    }

    /**
     * Same three-level fall-through, on the sound volume keys; the volume is kept as a string.
     */
    public static String soundVolume(Context context, MessagesApi.Conversation conversation) {
        String volume = DefaultSharedPreferences.get(context).getString(soundVolumeConversationCardKey(context, conversation), null);
        if (volume != null && !"default".equals(volume)) {
            return volume;
        }
        volume = DefaultSharedPreferences.get(context).getString(soundVolumeTypeCardKey(context, conversation), null);
        if (volume != null && !"default".equals(volume)) {
            return volume;
        }

        return DefaultSharedPreferences.get(context).getString(soundVolumeCardKey(context), "default");
    }

    public static String soundResourceConversationCardKey(Context context, MessagesApi.Conversation conversation) {
        return soundResourceCardKey(context)+"_conversation_"+conversation.account.id+"_"+conversation.id;
    }

    public static String soundVolumeConversationCardKey(Context context, MessagesApi.Conversation conversation) {
        return soundVolumeCardKey(context)+"_conversation_"+conversation.account.id+"_"+conversation.id;
    }

    public static String soundResourceTypeCardKey(Context context, MessagesApi.Conversation conversation) {
        // Unlike the vibration type key, this one contains "_pattern_type_", so code storing this
        // setting must build the key here for the lookup to find it.
        return soundResourceCardKey(context)+"_pattern_type_"+conversation.account.type;
    }

    public static String soundVolumeTypeCardKey(Context context, MessagesApi.Conversation conversation) {
        return soundVolumeCardKey(context)+"_pattern_type_"+conversation.account.type;
    }

    /**
     * Base name for the sound resource keys, and also the key of the global sound setting.
     */
    public static String soundResourceCardKey(Context context) {
        return "cards_sound_resource";
    }

    public static String soundVolumeCardKey(Context context) {
        return "cards_sound_volume";
    }

    public static String getOrderOfConversation(Context context) {
        return DefaultSharedPreferences.get(context).getString("messages_order", "oldest");
    }

    public static String getConversationTextSize(Context context) {
        return DefaultSharedPreferences.get(context).getString("conversation_text_size", "normal");
    }

    public static boolean vibrateInTheaterMode(Context context) {
        return DefaultSharedPreferences.get(context).getBoolean("cards_vibrate_in_theater_mode", false);
    }

}
