/*
 * Checks three rules against Robolectric's app state: how card settings fall back from
 * conversation to account type to global keys, how the message count setting is parsed, and how
 * message dates and markup become display text. It also checks the dial intent that a call starts.
 * The settings test writes all its keys through one editor, so each assertion sees every key
 * committed before it. cardSettings, conversation and message only build the inputs.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnetra.util.DefaultSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

/** The rules of the settings, the message texts and the call of the sender. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void settingsFallBack() {
        // The editor is reused, and each commit adds to the keys already stored, so the later
        // expectations stack on the earlier ones.
        SharedPreferences.Editor prefs = DefaultSharedPreferences.get(app()).edit();
        // Card settings: conversation, then type, then all; "default" falls through.
        MessagesApi.Conversation conversation = conversation("a1", "Sms");
        // With no keys stored, each of the three lookups returns "default".
        assertEquals("default default default", cardSettings(conversation));
        prefs.putString("cards_vibrate_pattern", "v").putString("cards_sound_resource", "s")
                .putString("cards_sound_volume", "50").commit();
        assertEquals("v s 50", cardSettings(conversation));
        // Type-level keys are named after the account type, here "Sms". Their volume value
        // "default" falls through to the global 50, while vibrate and sound override.
        prefs.putString("cards_vibrate_pattern_type_Sms", "vt").putString("cards_sound_resource_pattern_type_Sms", "st")
                .putString("cards_sound_volume_pattern_type_Sms", "default").commit();
        assertEquals("vt st 50", cardSettings(conversation));
        // Conversation keys join the account id and the conversation id, "a1" and "42". Here
        // vibrate falls through to the type's "vt", and sound and volume override.
        prefs.putString("cards_vibrate_pattern_conversation_a1_42", "default")
                .putString("cards_sound_resource_conversation_a1_42", "sc")
                .putString("cards_sound_volume_conversation_a1_42", "80").commit();
        assertEquals("vt sc 80", cardSettings(conversation));
        // Another account of the same type misses the conversation keys and gets the type level.
        assertEquals("vt st 50", cardSettings(conversation("a2", "Sms")));
        // A type with no keys of its own gets the global values.
        assertEquals("v s 50", cardSettings(conversation("a3", "WhatsApp")));

        // Messages per conversation: 10 unless a number is set; notifications sync by default.
        assertEquals(10, AppSettings.messagesPerConversation(app()));
        // A value that is not a number leaves the count at 10.
        prefs.putString("conversation_message_count", "many").commit();
        assertEquals(10, AppSettings.messagesPerConversation(app()));
        prefs.putString("conversation_message_count", "25").commit();
        assertEquals(25, AppSettings.messagesPerConversation(app()));
        // No key for it has been written in this test.
        assertTrue(AppSettings.syncNotifications(app()));
    }

    @Test
    public void messageTexts() {
        long now = System.currentTimeMillis();
        // The clock is read again inside getRelativeTime. A date five minutes ahead still reads
        // "Just now", so the future is not shown as a negative age.
        assertEquals("Just now", MessageToString.getRelativeTime(app(), message(now + 300000, "")));
        // 125000 ms is 2.08 minutes, which is shown as whole minutes.
        assertEquals("2 min ago", MessageToString.getRelativeTime(app(), message(now - 125000, "")));
        // Three days back falls out of the relative range, so the result is the short date and
        // time in the default locale.
        Date old = new Date(now - 3 * 24 * 3600000L);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(old),
                MessageToString.getRelativeTime(app(), message(old.getTime(), "")));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)),
                MessageToString.getTime(app(), message(now, "")));

        // Two markers around text that starts with an escaped surrogate pair.
        MessagesApi.ConversationMessage picture = message(now, "$$mms$$ \uD83D\uDCF7Look $$video$$");
        // getHyperText swaps each marker for the same two-char symbol and keeps the rest, spaces
        // included.
        assertEquals("\uD83D\uDCCE \uD83D\uDCF7Look \uD83D\uDCCE", MessageToString.getHyperText(app(), picture));
        // The caption drops the markers and the surrogate pair, and keeps the spaces around the
        // word.
        assertEquals(" Look ", MessageToString.getImageCaption(app(), picture));
        // The HTML entity is decoded and the break tag becomes a newline.
        assertEquals("a & b\nc", MessageToString.getText(app(), message(now, "a &amp; b<br>c")));
    }

    @Test
    public void callEncodesOnlyTheHash() {
        CallSenderHelper.initiateCall(app(), "*123#4#");
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only "#" is percent-encoded, as %23, and "*" stays as it is.
        assertEquals("tel:*123%234%23", dial.getDataString());
        // The decoded scheme-specific part gives back the number as it was passed.
        assertEquals("*123#4#", dial.getData().getSchemeSpecificPart());
        // The flags are exactly NEW_TASK, which is needed to start an activity from the
        // application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dial.getFlags());
    }

    /**
     * Joins the three lookups with spaces, for example "vt sc 80".
     */
    private static String cardSettings(MessagesApi.Conversation conversation) {
        return Settings.vibratePattern(app(), conversation) + " " + Settings.soundResource(app(), conversation)
                + " " + Settings.soundVolume(app(), conversation);
    }

    private static MessagesApi.Conversation conversation(String accountId, String type) {
        MessagesApi.Conversation conversation = new MessagesApi.Conversation();
        conversation.account = MessagesApi.getInstance().createAccount("name", accountId, type);
        // The id is always 42, so every conversation-level key in the test ends in "_42".
        conversation.id = "42";
        return conversation;
    }

    private static MessagesApi.ConversationMessage message(long date, String text) {
        MessagesApi.ConversationMessage message = new MessagesApi.ConversationMessage();
        message.date = date;
        message.message = text;
        return message;
    }
}
