package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static com.jalnetra.wearmessages.WatchPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.MessagingStyle;
import android.support.v4.app.NotificationCompat.WearableExtender;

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
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static Notification card(String conversationId) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(conversationId.hashCode() % 65000 + 2);
    }

    private static String text(Notification card) {
        return card.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private static void set(String key, Object value) {
        SharedPreferences.Editor editor = DefaultSharedPreferences.get(app()).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }

    /** Runs the card action's intent in the service, with the spoken reply if any. */
    private static void runService(Intent intent, String reply) {
        if (reply != null) {
            Bundle results = new Bundle();
            results.putCharSequence(MessageNotificationIntentService.EXTRA_VOICE_REPLY, reply);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(
                    MessageNotificationIntentService.EXTRA_VOICE_REPLY).build()}, intent, results);
        }
        Robolectric.setupService(MessageNotificationIntentService.class).onHandleIntent(intent);
    }

    /** A conversation of the SMS account: messages "in:text" (unread), "read:text" or "me:text". */
    private static Conversation conversation(String id, String... messages) {
        Conversation c = new Conversation();
        c.id = id;
        c.name = "Alice Smith";
        c.address = ALICE;
        c.photoId = "0";
        c.account = MessagesApi.getInstance().createAccount("My phone", "SMS", "Sms");
        for (String m : messages) {
            ConversationMessage message = new ConversationMessage();
            message.fromMe = m.startsWith("me:");
            message.read = !m.startsWith("in:");
            message.id = message.message = m.substring(m.indexOf(':') + 1);
            message.date = NOW + c.messages.size() * 1000;
            c.messages.add(message);
        }
        return c;
    }

    private static void update(Conversation before, Conversation... after) {
        MessageNotifications.updateNotifications(app(), before == null ? null : List.of(before), List.of(after));
    }

    @Test
    public void newMessageRaisesACardUntilItIsRead() throws Exception {
        set("text_choices", "Yes\nNo");
        start();
        contact("Alice Smith", ALICE, null);
        sms(ALICE, "Are you coming?", NOW, false, false);
        Conversation alice = watchHas("Alice", "SMS", c -> true);
        waitFor("the card and photo", () -> card("1") != null && MessagesApi.getInstance().getPhoto(alice) != null);

        // Wear 2: the last message, a reply with the choices, a tap opens the conversation.
        MessagingStyle.Message message = MessagingStyle.extractMessagingStyleFromNotification(card("1")).getMessages().get(0);
        assertEquals("Alice Smith: Are you coming?", message.getSender() + ": " + message.getText());
        Action reply = new WearableExtender(card("1")).getActions().get(0);
        assertEquals("Reply [Yes, No]", reply.getTitle() + " " + List.of(reply.getRemoteInputs()[0].getChoices()));
        assertEquals(".ConversationActivity", shadowOf(card("1").contentIntent).getSavedIntent().getComponent().getShortClassName());

        // Opening the conversation takes the card away, before the phone marks it read.
        CountDownLatch link = holdLink();
        ActivityController<ConversationActivity> controller = open(alice);
        assertNull(card("1"));
        link.countDown();
        watchHas("Alice read", "SMS", c -> c.messages.get(0).read);
        controller.destroy();

        // A new message raises it again; dismissing it marks it read, and the card goes.
        sms(ALICE, "Still there?", NOW + 1000, false, false);
        watchHas("the new message", "SMS", c -> c.messages.size() == 2);
        waitFor("the card", () -> card("1") != null);
        runService(shadowOf(card("1").deleteIntent).getSavedIntent(), null);
        watchHas("Alice read", "SMS", c -> c.messages.get(1).read);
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
        update(null, a, conversation("b", "in:yo"));
        assertNull(card("a"));
        update(null, a);
        assertNotNull(card("a"));

        // A card needs a new last incoming message, the conversation closed and show_cards; it
        // goes when all is read.
        update(conversation("c", "read:x", "me:y"), conversation("c", "read:x", "me:y", "me:z"));
        assertNull(card("c"));
        ActivityController<ConversationActivity> controller = open(conversation("c", "read:x"));
        update(conversation("c", "read:x"), conversation("c", "read:x", "in:w"));
        assertNull(card("c"));
        controller.destroy();
        set("show_cards", false);
        update(conversation("c", "read:x"), conversation("c", "read:x", "in:w"));
        assertNull(card("c"));
        set("show_cards", true);
        update(conversation("c", "read:x"), conversation("c", "read:x", "in:w"));
        assertNotNull(card("c"));
        update(conversation("c", "read:x", "in:w"), conversation("c", "read:x", "read:w"));
        assertNull(card("c"));

        // Before Wear 2: the messages from the first unread one, newest first when so set;
        // "combined" shows the last one, and all on a page.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        set("messages_order", "newest");
        update(null, conversation("d", "read:old", "in:first", "me:mine", "in:last"));
        String text = text(card("d"));
        assertTrue(text, !text.contains("old") && text.indexOf("last") < text.indexOf("mine") && text.indexOf("mine") < text.indexOf("first"));
        set("messages_card", "combined");
        update(null, conversation("e", "read:old", "in:first", "me:mine", "in:last"));
        WearableExtender wearable = new WearableExtender(card("e"));
        assertTrue(text(card("e")).endsWith("last") && !text(card("e")).contains("first"));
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
