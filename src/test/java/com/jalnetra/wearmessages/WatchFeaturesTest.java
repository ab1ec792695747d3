/*
 * Drives four watch features against a Robolectric phone: demo cards, the rate notification, the
 * device-state alarm and dialing a sender. The demo-card test first fills the phone's SMS provider
 * and waits until the watch holds both threads; the static helpers that do this are also used by
 * WatchSettingsTest. Most waits poll through TestSupport.waitFor, which idles the main looper
 * between checks, so work posted by the phone or the watch runs before each check.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.DeviceState;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchFeaturesTest {

    /**
     * Two SMS threads on the phone: "1" unread and older, "2" read and newest. Returns them once
     * the watch knows the accounts (asked for at start, without the list) and the conversations.
     */
    static List<Conversation> knownConversations() {
        // The phone is started before the SMS rows exist, so the reload on the next lines is what
        // brings them to the watch.
        TestSupport.phone();
        // Thread "1" is unread with date 1000; thread "2" is read with the later date 2000.
        sms(1, "+15550001111", 1000, 0);
        sms(2, "+15550002222", 2000, 1);
        // The phone loaded before these inserts, so without this reload the watch would never see
        // the two threads.
        MessagesApi.getInstance().reloadConversations(MessagesApi.getInstance().getSmsAccountProvider());
        // The accounts entry exists from start but may still be empty; this waits until it holds
        // at least the SMS account.
        TestSupport.waitFor("the SMS account on the watch", () -> !PhoneData.<ArrayList<?>>get(app(), new MessagesApi.AccountsSelector()).isEmpty());
        return waitForConversations(2);
    }

    /** Waits until the watch knows that many conversations of the SMS account and returns them. */
    static List<Conversation> waitForConversations(int count) {
        MessagesApi.ConversationsSelector selector = new MessagesApi.ConversationsSelector();
        // Only the "SMS" account's conversations are asked for.
        selector.accountId = "SMS";
        List<Conversation> known = new ArrayList<>();
        TestSupport.waitFor(count + " conversations on the watch", () -> {
            ArrayList<Conversation> conversations = PhoneData.get(app(), selector);
            // Each poll replaces the list, so the caller gets the last snapshot; a null list, not
            // yet loaded, counts as zero.
            known.clear();
            if (conversations != null) {
                known.addAll(conversations);
            }
            // The count must match exactly; more conversations than asked for keep the wait going
            // until it times out.
            return known.size() == count;
        });
        return known;
    }

    static Conversation byId(List<Conversation> conversations, String id) {
        for (Conversation conversation : conversations) {
            if (conversation.id.equals(id)) {
                return conversation;
            }
        }
        // Thrown as AssertionError so a missing id fails the test.
        throw new AssertionError("no conversation " + id);
    }

    private static void sms(int thread, String address, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        values.put("address", address);
        values.put("body", "Message " + thread);
        values.put("date", date);
        values.put("read", read);
        // Type 1 is the inbox type of Android's SMS provider, so each row is a received message.
        values.put("type", 1);
        app().getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** The phone's showDemoCards makes the watch post a silent card per known conversation. */
    @Test
    public void demoCardsShowEveryKnownConversationWithoutVibration() {
        List<Conversation> known = knownConversations();
        // No card may exist before the demo is asked for, or the count of two below would prove
        // nothing.
        assertEquals(0, shadowOf(notifications()).size());

        MessagesApi.getInstance().showDemoCards();
        TestSupport.waitFor("the demo cards", () -> shadowOf(notifications()).size() == 2);
        for (Conversation conversation : known) {
            // The card id is the conversation id's hash modulo 65000 plus 2; "1".hashCode() is 49,
            // giving 51, and "2" gives 52.
            Notification card = shadowOf(notifications()).getNotification((conversation.id.hashCode() % 65000) + 2);
            // A silent card has neither its own vibrate pattern nor the DEFAULT_VIBRATE flag.
            assertNull(card.vibrate);
            assertEquals(0, card.defaults & Notification.DEFAULT_VIBRATE);
        }
    }

    /** The rate notification shows on the tenth event only, and leads to the store page. */
    @Test
    public void rateNotificationShowsOnTheTenthEventOnly() {
        // Eleven events are sent so that both the tenth showing and the eleventh not showing are
        // checked.
        for (int i = 1; i <= 11; i++) {
            RateNotification.mayShowRateNotification(app(), "messagesent");
            Notification rate = shadowOf(notifications()).getNotification(54738);
            assertEquals("event " + i, i == 10, rate != null);
            if (rate != null) {
                // getSavedIntent reads the intent held inside the notification's PendingIntent.
                Intent store = shadowOf(rate.contentIntent).getSavedIntent();
                assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
                // Cancelling here keeps the leftover notification from passing the eleventh
                // event's check.
                notifications().cancel(54738);
            }
        }
    }

    /** setListener schedules the repeating alarm and reports the watch on; the alarm does again. */
    @Test
    public void deviceStateAlarmReachesTheListener() throws Exception {
        DeviceState deviceState = Connection.get(app(), DeviceState.class);
        int[] watchOn = {0};
        deviceState.onAlaram();
        deviceState.setListener(60000, () -> watchOn[0]++);
        // Idles one second of looper time so the listener's report gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, watchOn[0]);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The repeat interval is the 60000 ms given to setListener.
        assertEquals(60000, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent by hand stands in for the alarm going off, and must
        // reach the listener a second time.
        alarm.operation.send();
        TestSupport.waitFor("the alarm's onWatchOn", () -> watchOn[0] == 2);
    }

    /** Calling the sender dials the number in a new task, '#' encoded so it is not cut off. */
    @Test
    public void callSenderDialsTheWholeNumber() {
        CallSenderHelper.initiateCall(app(), "*100#2");
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The '#' is sent as %23 so it is kept as part of the number.
        assertEquals("tel:*100%232", dial.getDataString());
        // Decoding the scheme-specific part gives back the exact input, so no digit after '#' is
        // lost.
        assertEquals("*100#2", dial.getData().getSchemeSpecificPart());
        // The dial is started from the application context, which needs a new task.
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
