package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static com.jalnetra.wearmessages.WatchPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat.*;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private final int sdk = Build.VERSION.SDK_INT;

    /** Back to this Android version after a test made the watch older than Wear 2. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static Notification card(String conversationId) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(conversationId.hashCode() % 65000 + 2);
    }

    private static String text(Notification card) {
        return card.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private static SharedPreferences.Editor prefs() {
        return DefaultSharedPreferences.get(app()).edit();
    }

    /** Runs a card action's intent in the service, with the spoken reply if any. */
    private static void runService(Intent intent, String reply) {
        if (reply != null) {
            Bundle results = new Bundle();
            results.putCharSequence(MessageNotificationIntentService.EXTRA_VOICE_REPLY, reply);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(
                    MessageNotificationIntentService.EXTRA_VOICE_REPLY).build()}, intent, results);
        }
        Robolectric.setupService(MessageNotificationIntentService.class).onHandleIntent(intent);
    }

    /** An SMS conversation of messages "in:text" (unread), "read:text" or "me:text". */
    private static Conversation conversation(String id, String messages) {
        Conversation c = new Conversation();
        c.id = id;
        c.name = "Alice Smith";
        c.address = ALICE;
        c.photoId = "0";
        c.account = MessagesApi.getInstance().createAccount("My phone", "SMS", "Sms");
        for (String m : messages.split(" ")) {
            ConversationMessage message = new ConversationMessage();
            message.fromMe = m.startsWith("me:");
            message.read = !m.startsWith("in:");
            message.id = message.message = m.substring(m.indexOf(':') + 1);
            message.date = NOW + c.messages.size() * 1000;
            c.messages.add(message);
        }
        return c;
    }

    /** Updates the cards as conversation "c" goes from the messages before to those after; true when it has a card. */
    private static boolean cardAfter(String before, String after) {
        MessageNotifications.updateNotifications(app(), List.of(conversation("c", before)), List.of(conversation("c", after)));
        return card("c") != null;
    }

    @Test
    public void newMessageRaisesACardUntilItIsRead() throws Exception {
        prefs().putString("text_choices", "Yes\nNo").commit();
        start();
        contact("Alice Smith", ALICE, null);
        sms(ALICE, "Are you coming?", NOW, false, false);
        Conversation alice = watchHas("Alice", "SMS", c -> true);
        waitFor("the card and photo", () -> card("1") != null && MessagesApi.getInstance().getPhoto(alice) != null);

        // Wear 2: the last message and a reply with the choices.
        MessagingStyle.Message message = MessagingStyle.extractMessagingStyleFromNotification(card("1")).getMessages().get(0);
        assertEquals("Alice Smith: Are you coming?", message.getSender() + ": " + message.getText());
        Action reply = new WearableExtender(card("1")).getActions().get(0);
        assertEquals("Reply [Yes, No]", reply.getTitle() + " " + List.of(reply.getRemoteInputs()[0].getChoices()));

        // Dismissing it marks it read on the phone, and then the card goes.
        runService(shadowOf(card("1").deleteIntent).getSavedIntent(), null);
        watchHas("Alice read", "SMS", c -> c.messages.get(0).read);
        waitFor("the card gone", () -> card("1") == null);
    }

    @Test
    public void cardRulesAndActions() throws Exception {
        start();
        // The photo known ahead, so that cards post at once.
        Conversation a = conversation("a", "in:hi");
        MessagesApi.getInstance().queryPhoto(a);
        waitFor("the photo", () -> MessagesApi.getInstance().getPhoto(a) != null);

        // With nothing before, only a single conversation gets a card.
        MessageNotifications.updateNotifications(app(), null, List.of(a, conversation("b", "in:yo")));
        assertNull(card("a"));
        MessageNotifications.updateNotifications(app(), null, List.of(a));
        assertNotNull(card("a"));

        // A card needs a new last incoming message, show_cards and the conversation closed
        // (opening it takes the card away); it goes when all is read.
        assertFalse(cardAfter("read:x me:y", "read:x me:y me:z"));
        prefs().putBoolean("show_cards", false).commit();
        assertFalse(cardAfter("read:x", "read:x in:w"));
        prefs().putBoolean("show_cards", true).commit();
        assertTrue(cardAfter("read:x", "read:x in:w"));
        ActivityController<ConversationActivity> controller = open(conversation("c", "read:x"));
        assertNull(card("c"));
        assertFalse(cardAfter("read:x", "read:x in:w"));
        controller.destroy();
        assertTrue(cardAfter("read:x", "read:x in:w"));
        assertFalse(cardAfter("read:x in:w", "read:x read:w"));
        // The first message counts too: one incoming message replaced by another is new.
        assertTrue(cardAfter("in:x", "in:w"));

        // Before Wear 2: the messages from the first unread one, newest first when so set;
        // "combined" shows the last one, and all on a page.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        prefs().putString("messages_order", "newest").commit();
        cardAfter("read:old", "read:old in:first me:mine in:last");
        String text = text(card("c"));
        assertTrue(text, !text.contains("old") && text.indexOf("last") < text.indexOf("mine") && text.indexOf("mine") < text.indexOf("first"));
        prefs().putString("messages_card", "combined").commit();
        cardAfter("read:old", "read:old in:first me:mine in:last");
        WearableExtender wearable = new WearableExtender(card("c"));
        assertTrue(text(card("c")).endsWith("last") && !text(card("c")).contains("first"));
        assertEquals(text, text(wearable.getPages().get(0)));
        assertEquals(List.of("Reply", "Quick reply", "Open", "Notifications", "Call"),
                wearable.getActions().stream().map(action -> action.getTitle().toString()).toList());

        // Its quick reply sends the text with the signature; its call dials.
        runService(shadowOf(wearable.getActions().get(1).getActionIntent()).getSavedIntent(), "On my way");
        assertEquals(ALICE + ": On my way Sent from my " + Build.MODEL, sentSms());
        runService(shadowOf(wearable.getActions().get(4).getActionIntent()).getSavedIntent(), null);
        assertEquals("tel:" + ALICE, shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
