/*
 * Checks what the app sets up from its start under Robolectric. The "other" notification channel
 * has no sound. After TestSupport.phone(), the SMS account reaches the watch through
 * queryAccounts. Once an app account is authorized, listening enables the NotificationsMonitor
 * component, and the alarm that repeats every two minutes does so again. Each stage is awaited
 * with waitFor because the answers and the enabling happen asynchronously.
 */
package com.jalnetra.wearmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.wear.features.PhoneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpChannelDefaultSmsAccountAndListening() {
        NotificationManager nm = TestSupport.app().getSystemService(NotificationManager.class);
        // The cards play their own sound, so the channel has none.
        assertNull(nm.getNotificationChannel("other").getSound());

        TestSupport.phone();
        // Every answer is kept in order because the callback fires more than once; only the last
        // answer is checked.
        List<List<MessagesApi.ConversationAccount>> got = new ArrayList<>();
        MessagesApi.getInstance().queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<MessagesApi.ConversationAccount>>() {
            @Override
            public Context getContext() {
                return TestSupport.app();
            }

            @Override
            public void onDataReceived(ArrayList<MessagesApi.ConversationAccount> data) {
                got.add(data);
            }
        });
        // First the accounts kept from the app's start (none without telephony), then the new ones.
        TestSupport.waitFor("the accounts on the watch", () -> !got.isEmpty() && !got.get(got.size() - 1).isEmpty());
        assertEquals("Sms", got.get(got.size() - 1).get(0).type);

        // Listening every two minutes: an app account's listening makes sure the notification
        // monitor runs. The answer above came after the start's own listening on the queue.
        MessagesApi api = MessagesApi.getInstance();
        api.onAuthorizedAccount(new ExternalAppAccountProvider(TestSupport.app(), api, "Telegram", null, "org.telegram.messenger"));
        PackageManager pm = TestSupport.app().getPackageManager();
        ComponentName monitor = new ComponentName(TestSupport.app(), NotificationsMonitor.class);
        TestSupport.waitFor("listening", () -> pm.getComponentEnabledSetting(monitor) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // Resetting the component to its default state lets the next wait show that the alarm's
        // run enabled it again, not the earlier listening.
        pm.setComponentEnabledSetting(monitor, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        ShadowAlarmManager alarms = shadowOf(TestSupport.app().getSystemService(AlarmManager.class));
        // Picks the scheduled alarm with a 120000 ms interval and fires it; get() throws if no
        // such alarm was scheduled.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == 120000).findFirst().get());
        TestSupport.waitFor("listening again", () -> pm.getComponentEnabledSetting(monitor) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }
}
