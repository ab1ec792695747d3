/*
 * Checks the watch's settings screens by tapping preferences, running the chooser each opens and
 * handing its result back, then reading the stored values through Settings or watching what the
 * phone does. A tap on a preference that opens another activity is followed by hand: the started
 * intent is read from the shadow, that activity is built and driven, and its result is passed back
 * with receiveResult. Tests that hide and restore conversations use WatchFeaturesTest's two SMS
 * threads and wait for the watch's conversation count to drop to one and climb back to two.
 * Ownership of the full version is a static set written by TestSupport.own and emptied after each
 * test.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.WatchFeaturesTest.byId;
import static com.jalnetra.wearmessages.WatchFeaturesTest.knownConversations;
import static com.jalnetra.wearmessages.WatchFeaturesTest.waitForConversations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    /** The billing stand-in's products live on between tests: a paid test gives them back. */
    @After
    @SuppressWarnings("unchecked")
    public void disown() throws Exception {
        // The static field is reached by name through reflection, so renaming it breaks this at
        // run time rather than at compile time.
        Field owned = Class.forName("com.jalnetra.marketing.Billing").getDeclaredField("owned");
        owned.setAccessible(true);
        ((Set<String>) owned.get(null)).clear();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling after setup lets work the activity posted on start run before the test looks at
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the preference with that key, as the user would. */
    private static void click(WearPreferencesActivityBase screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is cast to Preference; the first with a matching key is tapped.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // A null view is enough here; the list passes only the position to its listener.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Taps the preference, taps the rows of the chooser it opens (none cancels) and hands the
     * chooser's result back. Returns the chooser's start intent.
     */
    @SuppressWarnings("unchecked")
    private static Intent choose(WearPreferencesActivityBase screen, String key, int... rows) throws Exception {
        click(screen, key);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser's class comes from the component of the started intent and is built with
        // that same intent, so its extras reach it.
        Activity chooser = open((Class<Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
        // The chooser's list is expected as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int row : rows) {
            list.performItemClick(null, row, 0);
        }
        // Finishing without a result leaves the default RESULT_CANCELED, which is how a chooser
        // with no rows tapped is cancelled.
        if (rows.length == 0) {
            chooser.finish();
        }
        // receiveResult delivers the chooser's code and intent to the screen's onActivityResult,
        // as a real return would.
        shadowOf(screen).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return started.intent;
    }

    private static void hiddenRestoredBy(Runnable restore) {
        // One conversation must already be hidden before the restore runs, or this wait never
        // ends.
        waitForConversations(1);
        restore.run();
        waitForConversations(2);
    }

    /** Vibration and sound per sender, type and all reach Settings; hide and restore reach the phone. */
    @Test
    public void conversationNotificationSettings() throws Exception {
        List<Conversation> known = knownConversations();
        Conversation first = byId(known, "1");
        Conversation other = byId(known, "2");
        Intent start = shadowOf(ConversationNotificationSettingsActivity.getStartPendingIntent(app(), first)).getSavedIntent();
        ConversationNotificationSettingsActivity screen = open(ConversationNotificationSettingsActivity.class, start);

        // Row 2 for all conversations gives "0,150", read here from the other conversation.
        choose(screen, "vibrate_all_conversations", 2);
        assertEquals("0,150", Settings.vibratePattern(app(), other));
        choose(screen, "vibrate_type_conversations", 3);
        choose(screen, "vibrate_sender_conversations", 4);
        // Conversation "1" takes its own sender pattern, while "2" below falls back to the type
        // pattern, so sender wins over type and type over all.
        assertEquals("0,200,150,200", Settings.vibratePattern(app(), first));
        assertEquals("0,600", Settings.vibratePattern(app(), other));
        // Opening the sender chooser again and cancelling it returns its start intent, which
        // carries the current pattern; the stored pattern is unchanged.
        Intent reopened = choose(screen, "vibrate_sender_conversations");
        assertEquals("0,200,150,200", reopened.getStringExtra("EXTRA_PATTERN"));
        assertEquals("0,200,150,200", Settings.vibratePattern(app(), first));

        // Two rows are tapped in one chooser, and its result holds both.
        choose(screen, "sound_all_conversations", 0, 2);
        choose(screen, "sound_type_conversations", 1);
        choose(screen, "sound_sender_conversations", 0, 4);
        assertEquals("", Settings.soundResource(app(), other));
        // The other conversation gets "50" as its volume while conversation "1" has its own "100".
        assertEquals("50", Settings.soundVolume(app(), other));
        assertEquals("100", Settings.soundVolume(app(), first));

        click(screen, "hide_conversation");
        // The toast shows at once; the screen only finishes after the two seconds idled next.
        assertEquals(app().getString(R.string.hiding), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());
        // A fresh screen for the same conversation offers the restore once the first has finished.
        ConversationNotificationSettingsActivity again = open(ConversationNotificationSettingsActivity.class, start);
        hiddenRestoredBy(() -> {
            click(again, "restore_conversations");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        });
    }

    /** The vibrate settings store the chosen pattern per sender, type and all. */
    @Test
    public void conversationVibrateSettings() throws Exception {
        List<Conversation> known = knownConversations();
        Conversation first = byId(known, "1");
        Intent start = shadowOf(ConversationVibrateSettingsActivity.getStartPendingIntent(app(), first)).getSavedIntent();
        ConversationVibrateSettingsActivity screen = open(ConversationVibrateSettingsActivity.class, start);

        // Row 5 for all and row 2 for the sender: the sender's "0,150" applies to "1", and the all
        // pattern to "2".
        choose(screen, "all_conversations", 5);
        choose(screen, "sender_conversations", 2);
        assertEquals("0,150", Settings.vibratePattern(app(), first));
        assertEquals("0,150,100,150,100,150", Settings.vibratePattern(app(), byId(known, "2")));
        choose(screen, "type_conversations", 1);
        // Once a type row is chosen, "2" follows the type setting, which here is the empty
        // pattern.
        assertEquals("", Settings.vibratePattern(app(), byId(known, "2")));
        // Cancelling the sender chooser keeps the sender pattern chosen before.
        choose(screen, "sender_conversations");
        assertEquals("0,150", Settings.vibratePattern(app(), first));
    }

    /** Unpaid, a keyed preference opens the shop, whose purchase stays unpaid. */
    @Test
    public void settingsWhileUnpaidOpenTheShop() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, "hidden_conversations_reset");
        // Unpaid, the keyed preference starts no activity and shows the shop dialog instead.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        AlertDialog shop = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shop.isShowing());
        assertNotNull(find(shop.getWindow().getDecorView(), app().getString(R.string.companion_shop_full_version)));
        assertNotNull(find(shop.getWindow().getDecorView(), app().getString(R.string.companion_shop_bundle)));
        // Nothing is owned, so the purchase ends not completed and the licence stays free.
        shop.findViewById(R.id.companionShopBuy).performClick();
        assertFalse(shop.isShowing());
        assertEquals(app().getString(R.string.companion_shop_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseState.isFullVersion(app()));
    }

    /** Paid, changes report RESULT_OK, and restoring hidden conversations waits for the confirmation. */
    @Test
    public void paidSettingsRestoreHiddenAfterConfirm() throws Exception {
        // Ownership is set before anything else, ahead of the phone start inside
        // knownConversations.
        TestSupport.own("full_version");
        List<Conversation> known = knownConversations();
        // Hiding conversation "1" directly leaves one conversation, as hiddenRestoredBy requires.
        MessagesApi.getInstance().hideConversation(byId(known, "1"));
        SettingsActivity settings = open(SettingsActivity.class, null);

        click(settings, "show_cards");
        // One tap turns showCards off, and the changed setting is reported to the caller as
        // RESULT_OK.
        assertFalse(Settings.showCards(app()));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        hiddenRestoredBy(() -> {
            click(settings, "hidden_conversations_reset");
            // The reset starts the confirmation for a result; nothing is restored until that
            // result is handed back.
            Intent confirm = shadowOf(settings).getNextStartedActivityForResult().intent;
            ConfirmActivity confirmActivity = open(ConfirmActivity.class, confirm);
            // Tapping the OK button sets the confirmation's result code, which is passed on
            // unchanged.
            find(confirmActivity.findViewById(android.R.id.content), app().getString(android.R.string.ok)).performClick();
            shadowOf(settings).receiveResult(confirm, shadowOf(confirmActivity).getResultCode(), null);
        });
    }

    /** The watch's drawer opens the settings for a result. */
    @Test
    public void settingsFromTheWatchDrawer() {
        TestSupport.phone();
        WearActivity watch = open(WearActivity.class, null);
        ((ActivityActionDrawerItem) find(watch.getDrawer(), app().getString(R.string.settings)).getParent()).click();
        ShadowActivity.IntentForResult started = shadowOf(watch).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    /** The free signature names the model; signature set-up opens the settings on the phone. */
    @Test
    public void signatureSetUpOnThePhone() {
        TestSupport.phone();
        // Without a saved signature, the string resource is formatted with the device model.
        assertEquals(app().getString(R.string.signature, Build.MODEL), SignatureHelper.getSignature(app()));
        // A saved "message_signature" replaces that default.
        DefaultSharedPreferences.get(app()).edit().putString("message_signature", "-- Ann").commit();
        assertEquals("-- Ann", SignatureHelper.getSignature(app()));

        SignatureHelper.showAccountSettingsOnPhone(app());
        assertEquals(app().getString(R.string.configure_signature_on_phone), ShadowToast.getTextOfLatestToast());
        Intent[] started = new Intent[1];
        // The phone activity starts through the link some time later, so the test polls for it
        // instead of reading it at once.
        TestSupport.waitFor("the phone activity", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(PhoneActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Settings", started[0].getStringExtra("EXTRA_SETTINGS"));

        PhoneActivity phone = open(PhoneActivity.class, started[0]);
        ShadowActivity.PermissionsRequest asked = shadowOf(phone).getLastRequestedPermission();
        // Drops the activity started before the permission answer, so the next read is the one the
        // answer causes.
        shadowOf(phone).getNextStartedActivity();
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // counts as granted.
        phone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent settings = shadowOf(phone).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    /** The view under root that shows the text. */
    private static TextView find(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // a plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // The first match, depth first, is returned; null means the text is nowhere under
                // root.
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
