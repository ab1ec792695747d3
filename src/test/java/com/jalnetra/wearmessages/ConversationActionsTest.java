/*
 * Drives the watch-side MessagesApi against both conversation providers: the SMS content provider
 * and a WhatsApp notification listener. Each action is checked by polling the watch's view of the
 * conversations with waitFor. The first test runs mark-read, delete, hide and restore through both
 * providers, then opens conversations on the phone and removes phone notifications with syncing
 * off and then on. The second checks that a repeating two-minute alarm re-enables the listener
 * component only while it is not running. The third listens on the device link for the messages
 * sent on user presence and on the fifteen-minute alarm.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.AppNotificationsTest.*;
import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.jalnetra.wearlibrary.DeviceLink;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** The watch's actions on conversations of both providers, listener keep-alive, device state. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest {

    /**
     * Null while the watched list is unset or empty, so waitFor conditions can test it before the
     * first delivery without throwing.
     */
    static Conversation first(AtomicReference<ArrayList<Conversation>> seen) {
        return seen.get() == null || seen.get().isEmpty() ? null : seen.get().get(0);
    }

    /**
     * Pops the next queued activity start, so each call inspects one start only; inside waitFor,
     * starts of other packages are consumed and lost.
     */
    static boolean started(String pkg) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent != null && pkg.equals(intent.getComponent().getPackageName());
    }

    /**
     * Package names in the monitor's own order, so comparing with a List checks order as well as
     * content.
     */
    static List<String> active(NotificationsMonitor monitor) {
        return Arrays.stream(monitor.getActiveNotifications()).map(StatusBarNotification::getPackageName).collect(Collectors.toList());
    }

    @Test
    public void markReadDeleteHideRestoreOpenAndRemoveNotificationsForBothProviders() throws Exception {
        TestSupport.phone();
        for (int i = 1; i <= 2; i++) {
            // Two incoming rows (type 1) in thread 1 from the same address, dated 1000 and 2000
            // ms, so the SMS conversation holds "one" then "two".
            ContentValues values = new ContentValues();
            values.put("thread_id", 1);
            values.put("address", "5550001");
            values.put("body", i == 1 ? "one" : "two");
            values.put("date", i * 1000);
            values.put("type", 1);
            app().getContentResolver().insert(Uri.parse("content://sms"), values);
        }
        // The provider reloads 500 ms after the change (its first load may have come before the rows).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default SMS app is both set and installed; it is the package whose start the
        // locked-screen case waits for below.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        install("com.android.mms", 1);
        var monitor = whatsApp();
        // The same two texts from Anna on the WhatsApp side, so both providers start from an
        // identical two-message conversation.
        monitor.onNotificationPosted(post("Anna", "one", 1000));
        monitor.onNotificationPosted(post("Anna", "two", 2000));
        MessagesApi api = MessagesApi.getInstance();
        var sms = watch("SMS");
        var whatsApp = watch(WAID);
        // Each API call takes effect asynchronously, so every step waits for the watch's list to
        // change; conversation keeps the snapshot from before the changes, whose first message is
        // "one".
        for (var seen : List.of(sms, whatsApp)) {
            waitFor("two messages", () -> first(seen) != null && first(seen).messages.size() == 2);
            Conversation conversation = first(seen);
            api.markAsRead(conversation);
            waitFor("read", () -> first(seen).messages.get(0).read && first(seen).messages.get(1).read);
            api.removeMessages(conversation, List.of(conversation.messages.get(0).id));
            waitFor("deleted", () -> texts(first(seen)).equals(List.of("two")));
            api.hideConversation(conversation);
            waitFor("hidden", () -> seen.get().isEmpty());
        }
        // Restoring brings back both hidden conversations with the deletion kept, only "two" left
        // in each.
        api.restoreHiddenConversations();
        waitFor("both restored", () -> first(sms) != null && first(whatsApp) != null);
        assertEquals(List.of("two"), texts(first(sms)));
        assertEquals(List.of("two"), texts(first(whatsApp)));

        // Open on phone: the app, or the SMS app once the user is present.
        api.openConversationOnPhone(first(whatsApp));
        // The keyguard is still unlocked here, so WhatsApp starts at once.
        waitFor("WhatsApp opened", () -> started(WA));
        KeyguardManager keyguard = app().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        Intent present = new Intent(Intent.ACTION_USER_PRESENT);
        // Counted before the SMS open, so a receiver newly registered for USER_PRESENT shows up as
        // a larger count.
        int receivers = shadowOf(app()).getReceiversForIntent(present).size();
        api.openConversationOnPhone(first(sms));
        waitFor("waiting for the user", () -> shadowOf(app()).getReceiversForIntent(present).size() > receivers);
        // While locked, nothing has started; the SMS app starts only after the broadcast below,
        // sent once the keyguard is unlocked.
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(keyguard).setKeyguardLocked(false);
        app().sendBroadcast(present);
        waitFor("the SMS app opened", () -> started("com.android.mms"));

        // The phone's notifications of the account's app go, while syncing.
        for (String pkg : new String[] {WA, "com.android.mms", "com.Slack"}) {
            // One active notification each from WhatsApp, the SMS app and an unrelated app; only
            // the account's own package may be cancelled.
            shadowOf(monitor).addActiveNotification(pkg, 1, message("x", "y", 0).build());
        }
        api.removePhoneNotifications(first(whatsApp));
        waitFor("WhatsApp's cancelled", () -> active(monitor).equals(List.of("com.android.mms", "com.Slack")));
        // With syncing off the SMS removal must do nothing; since nothing can be waited for, the
        // test queues a later open, waits for it, then checks the list is unchanged.
        sync(false);
        api.removePhoneNotifications(first(sms));
        api.openConversationOnPhone(first(whatsApp));
        waitFor("the next action done", () -> started(WA));
        assertEquals(List.of("com.android.mms", "com.Slack"), active(monitor));
        // With syncing back on, the same removal now cancels the SMS app's notification.
        sync(true);
        api.removePhoneNotifications(first(sms));
        waitFor("the SMS app's cancelled", () -> active(monitor).equals(List.of("com.Slack")));
    }

    /**
     * Finds a scheduled alarm by its repeat interval and returns its PendingIntent to fire by
     * hand; the first match wins, and no match raises an AssertionError naming the interval.
     */
    static PendingIntent alarm(long interval) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.interval == interval) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no alarm every " + interval + " ms");
    }

    @Test
    public void listenerKeptAliveByWakeUps() throws Exception {
        var monitor = whatsApp();
        PackageManager pm = app().getPackageManager();
        ComponentName listener = new ComponentName(app(), NotificationsMonitor.class);
        // The default state is the reset value, so a return to ENABLED after it proves that a
        // fresh toggle ran.
        int enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED, unset = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        // Adding the account starts listening: the listener, not running here, is disabled and enabled to rebind.
        waitFor("the listener toggled", () -> pm.getComponentEnabledSetting(listener) == enabled);
        pm.setComponentEnabledSetting(listener, unset, 0);
        // The two-minute wake-up (120000 ms), fired by hand, should repeat the toggle.
        alarm(1000 * 60 * 2).send();
        waitFor("toggled at the wake-up", () -> pm.getComponentEnabledSetting(listener) == enabled);

        // Reports the listener as running in this process, the case in which the wake-up must
        // leave the component alone.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = listener;
        running.pid = Process.myPid();
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(List.of(running));
        pm.setComponentEnabledSetting(listener, unset, 0);
        alarm(1000 * 60 * 2).send();
        // Runs the wake-up's queued work before Anna is posted, so seeing Anna below means that
        // work is done.
        shadowOf(Looper.getMainLooper()).idle();
        // Anna comes after the wake-up's work on the queue; the running listener was left alone.
        monitor.onNotificationPosted(post("Anna", "hi", 1000));
        var seen = watch(WAID);
        waitFor("Anna", () -> first(seen) != null);
        // Still the default state: no toggle happened while the listener ran.
        assertEquals(unset, pm.getComponentEnabledSetting(listener));
    }

    @Test
    public void userPresentAndAlarmTellTheWatch() throws Exception {
        // The watch's DeviceState shows nothing of these messages, so the test is the watch's end of the link.
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // Records each path the phone sends to the watch; the list is synchronized because waitFor
        // reads it while the receiver adds to it.
        DeviceLink.setReceiver(false, (node, path, data) -> paths.add(path));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor("phone active", () -> paths.contains("/device_phone_active"));
        // INTERVAL_FIFTEEN_MINUTES is 900000 ms; firing that alarm should report the phone as on.
        alarm(AlarmManager.INTERVAL_FIFTEEN_MINUTES).send();
        waitFor("phone on", () -> paths.contains("/device_phone_on"));
    }
}
