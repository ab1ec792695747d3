/*
 * A preference screen that picks vibrate patterns at three levels for one conversation: its
 * sender, its account type, and all messages. The conversation arrives as an intent extra.
 * Clicking an entry resolves the matching settings key, reads its current pattern, and opens the
 * pattern picker with a request code. On RESULT_OK the key and pattern from the reply are saved as
 * a string preference.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.annotation.NonNull;

import com.jalnetra.wearlibrary.wear.activities.VibratePreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConversationVibrateSettingsActivity extends WearPreferencesActivityBase {

    private static final String EXTRA_CONVERSATION = "EXTRA_CONVERSATION";
    private static final int REQUEST_VIBRATE_PATTERN = 34324;

    /**
     * A random request code keeps each PendingIntent distinct, so one built for another
     * conversation does not match an earlier one and reuse its extras.
     */
    public static PendingIntent getStartPendingIntent(final Context context, final MessagesApi.Conversation conversation) {
        return PendingIntent.getActivity(context, new Random().nextInt(), getStartIntent(context, conversation), 0);
    }

    public static void show(final Context context, final MessagesApi.Conversation conversation) {
        context.startActivity(getStartIntent(context, conversation));
    }

    @NonNull
    private static Intent getStartIntent(final Context context, final MessagesApi.Conversation conversation) {
        Intent intent = new Intent(context, ConversationVibrateSettingsActivity.class);
        IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
        return intent;
    }

    private MessagesApi.Conversation getConversation() {
        return (MessagesApi.Conversation) IntentHelper.getObject(getIntent(), EXTRA_CONVERSATION);
    }

    /**
     * Builds three entries whose keys must match the strings checked in onPreferenceClick. Their
     * titles include the conversation name and the account type.
     */
    @Override
    protected List<Preference> getPreferences() {
        MessagesApi.Conversation conversation = getConversation();
        List<Preference> result = new ArrayList<Preference>();
        {
            Preference preference = new Preference(this);
            preference.setKey("sender_conversations");
            preference.setTitle(getString(R.string.vibrate_message_from, conversation.name));
            preference.setIcon(R.drawable.pref_record_vibrate);
            result.add(preference);
        }
        {
            Preference preference = new Preference(this);
            preference.setKey("type_conversations");
            preference.setTitle(getString(R.string.vibrate_message_type, conversation.account.type));
            preference.setIcon(R.drawable.pref_record_vibrate);
            result.add(preference);
        }
        {
            Preference preference = new Preference(this);
            preference.setKey("all_conversations");
            preference.setTitle(getString(R.string.vibrate_message));
            preference.setIcon(R.drawable.pref_record_vibrate);
            result.add(preference);
        }
        return result;
    }

    /**
     * Any key other than the first two falls through to the global pattern key. The current value
     * defaults to "default" when it is unset.
     */
    @Override
    protected void onPreferenceClick(final Preference pref) {
        MessagesApi.Conversation conversation = getConversation();
        String key;
        if ("sender_conversations".equals(pref.getKey())) {
            key = Settings.vibrateConversationCardPatternKey(this, conversation);
        } else if ("type_conversations".equals(pref.getKey())) {
            key = Settings.vibrateTypeCardPatternKey(this, conversation);
        } else {
            key = Settings.vibrateCardPatternKey(this);
        }

        String current = getPrefs().getString(key, "default");
        VibratePreferenceActivity.show(this, REQUEST_VIBRATE_PATTERN, key, current);
    }

    /**
     * Only a RESULT_OK reply to this request is stored. The picker sends the key and pattern back
     * as extras, and the pattern is saved under that key.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIBRATE_PATTERN) {
            if (resultCode == Activity.RESULT_OK) {
                String key = data.getStringExtra("EXTRA_KEY");
                String pattern = data.getStringExtra("EXTRA_PATTERN");
                setStringPreference(key, pattern);
            }
        }
    }

}
