/*
 * Tests the phone-side accounts screen: the permission request and the start-up chain of dialogs,
 * and the extras that open other screens directly. It also covers adding and removing accounts
 * across MessagesApi restarts, and the options menu's purchase items under each licence. Each step
 * opens PhoneActivity anew and reads the latest AlertDialog through small helpers for its title,
 * message and items. Notification access and owned products live in static fields, so forget
 * resets them by reflection before and after every test. Installed version codes decide whether an
 * app account is usable: 451756 for WhatsApp and 220303 for Viber pass, while one less asks for an
 * update.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.jalnetra.util.DefaultSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.*;

/** The accounts screen with its start-up chain and extras, adding and removing accounts, the menu. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountsTest {
    /**
     * The nine permissions asked for at start, in the order the activity requests them, as the
     * exact array match below needs.
     */
    private static final String[] PERMISSIONS = Arrays.stream(("READ_EXTERNAL_STORAGE READ_PHONE_STATE RECEIVE_SMS"
            + " READ_SMS SEND_SMS WRITE_SMS READ_CONTACTS WRITE_CONTACTS CALL_PHONE").split(" "))
            .map(p -> "android.permission." + p).toArray(String[]::new);

    /** Static state outlives a test: notification access and what the billing owns. */
    @Before
    @After
    public void forget() throws Exception {
        field(NotificationsMonitor.class, "connected").set(null, false);
        ((Set<?>) field(Class.forName("com.jalnetra.marketing.Billing"), "owned").get(null)).clear();
    }

    /**
     * Opens a private field for reflection; a wrong name throws NoSuchFieldException.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void startAsksPermissionsThenListsAndRunsTheStartChain() {
        phone();
        // The line number becomes the SMS account's name in the first row.
        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("+15550100");
        install("com.whatsapp", 451756);
        PhoneActivity activity = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // No dialog appears until the permission answer arrives.
        assertNull(dialog());
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // new int[9] is nine zeros, and PERMISSION_GRANTED is 0, so every permission counts as
        // granted.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[9]);
        assertEquals("[Sms +15550100]", rows(activity, 1));
        // Cross-promotion, then (only the SMS account) the chooser; cancelled, notification access.
        assertEquals("More apps for your watch", title());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Add account [WhatsApp]", title() + " " + items());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Notification access", title());
        // On the next start the cross-promotion isn't repeated; with only the SMS account, the
        // chooser comes first.
        open();
        assertEquals("Add account", title());

        // An account's outdated app asks for the update, and nothing follows.
        addApp("WhatsApp");
        // One version below the accepted 451756 makes the added account ask for an update, and the
        // chain stops there.
        install("com.whatsapp", 451755);
        open();
        assertEquals("Update required: Please update WhatsApp to its latest version to use it with your watch.",
                title() + ": " + message());
        // Up to date, with an account besides SMS: notification access at once.
        install("com.whatsapp", 451756);
        open();
        assertEquals("Notification access", title());
    }

    @Test
    public void extrasOpenShopWhatsNewAndSettings() {
        phone();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // The saved intent of the shop PendingIntent starts the screen on the shop dialog.
        Intent shop = shadowOf(PhoneActivity.getShowShopPendingIntent(app(), "notification")).getSavedIntent();
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, shop).setup();
        assertEquals("Shop", title());
        // Each newIntent delivers one more extra to the running activity.
        controller.newIntent(shadowOf(PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(app())).getSavedIntent());
        assertEquals("What's new in " + BuildConfig.VERSION_NAME, title());
        controller.newIntent(new Intent().putExtra("EXTRA_SETTINGS", true));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The extras skip the start-up chain.
        assertFalse(DefaultSharedPreferences.get(app()).getBoolean("companion_cross_promo_shown", false));
    }

    @Test
    public void addFromMenuAndDrawerThenRemoveAcrossRestarts() {
        startedBefore();
        install("com.whatsapp", 451756);
        install("com.viber.voip", 220302);
        PhoneActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menuAddAccount);
        assertEquals("[WhatsApp, Viber]", items());
        // Viber at 220302 is too old, so picking it asks for an update instead of adding it.
        pick(1);
        assertEquals("Update required", title());
        // Without notification access an app account asks first; OK opens the access settings and adds it.
        shadowOf(activity).clickMenuItem(R.id.menuAddAccount);
        pick(0);
        assertEquals("Use WhatsApp messages", title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app()).getNextStartedActivity().getAction());
        // With access, the floating button's drawer adds it at once.
        Robolectric.setupService(NotificationsMonitor.class).onListenerConnected();
        // One version up, Viber becomes addable; WhatsApp is already listed, so the drawer's
        // chooser offers Viber alone.
        install("com.viber.voip", 220303);
        activity.findViewById(R.id.companionFloatingButton).performClick();
        ((ViewGroup) activity.findViewById(R.id.companionDrawerActions)).getChildAt(0).performClick();
        assertEquals("[Viber]", items());
        pick(0);
        // Rows come in the order Sms, Viber, WhatsApp, not in the order they were added.
        String all = "[Sms My phone, Viber My Viber account, WhatsApp My WhatsApp account]";
        assertEquals(all, rows(activity, 3));

        // Reinitialising MessagesApi and reopening stands for a restart; the accounts persist.
        MessagesApi.init(app());
        activity = open();
        assertEquals(all, rows(activity, 3));
        ((ListView) activity.findViewById(R.id.phoneList)).performItemClick(null, 2, 2);
        assertEquals("WhatsApp account: My WhatsApp account", title() + ": " + message());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[Sms My phone, Viber My Viber account]", rows(activity, 2));
        MessagesApi.init(app());
        assertEquals("[Sms My phone, Viber My Viber account]", rows(open(), 2));
        // With every account removed none comes back, not even the default SMS one.
        for (MessagesApi.ConversationAccount account : MessagesApi.getInstance().getAccounts()) {
            MessagesApi.getInstance().removeAccount(account);
        }
        MessagesApi.init(app());
        open();
        assertEquals("[Sms, WhatsApp, Viber]", items());
    }

    @Test
    public void optionsMenuFollowsTheLicence() throws Exception {
        startedBefore();
        PhoneActivity activity = open();
        // Pairs read [purchase, bundle purchase]: unpaid shows only the first, the full version
        // only the bundle, and with both owned neither.
        assertEquals("[true, false]", purchaseItemsVisible(activity));
        ShadowActivity menu = shadowOf(activity);
        menu.clickMenuItem(R.id.menuSettings);
        assertEquals(SettingsActivity.class.getName(), menu.getNextStartedActivity().getComponent().getClassName());
        menu.clickMenuItem(R.id.menuAbout);
        assertTrue(message().startsWith("Messages\n\nRead and answer the SMS, MMS and messaging app conversations"));
        menu.clickMenuItem(R.id.menuPurchase);
        assertEquals("Shop", title());
        menu.clickMenuItem(R.id.menuWhatsNew);
        assertEquals("What's new in " + BuildConfig.VERSION_NAME, title());
        menu.clickMenuItem(R.id.menuCommunity);
        assertEquals(activity.getString(R.string.companion_community_url), menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.mainMenuBundlePurchase);
        assertEquals("Shop", title());

        own("full_version");
        assertEquals("[false, true]", purchaseItemsVisible(activity));
        // own adds to the set without clearing it, so this is the full version plus the bundle.
        own("bundle");
        assertEquals("[false, false]", purchaseItemsVisible(activity));
    }

    /** Permissions granted and the cross-promotion seen, as after a first start. */
    private static void startedBefore() {
        phone();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        DefaultSharedPreferences.get(app()).edit().putBoolean("companion_cross_promo_shown", true).commit();
    }

    private static PhoneActivity open() {
        return Robolectric.setupActivity(PhoneActivity.class);
    }

    private static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
    }

    /**
     * Called again for the same package to change the version code the app sees.
     */
    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Adds the app's account as the chooser does once it is allowed, and waits until it is listed. */
    private static void addApp(String type) {
        // Skips the chooser and the notification-access dialog by calling the authorisation
        // callback for the provider of that type.
        for (MessagesApi.AccountProvider provider : MessagesApi.getInstance().getAddableAccountProviders()) {
            if (provider.getType().equals(type)) {
                MessagesApi.getInstance().onAuthorizedAccount(provider);
            }
        }
        // Two accounts means SMS plus the one added, so this expects only SMS beforehand.
        waitFor(type + " listed", () -> MessagesApi.getInstance().getAccounts().size() == 2);
    }

    private static AlertDialog dialog() {
        // Null when no alert dialog has shown, which the start test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static String items() {
        return Arrays.toString(shadowOf(dialog()).getItems());
    }

    /** Taps a button of the latest dialog (which passes it on through the main looper). */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling lets the click's queued work run before the next dialog is read.
        shadowOf(app().getMainLooper()).idle();
    }

    /** The rows as "type name", once there are count of them. */
    private static String rows(PhoneActivity activity, int count) {
        ListView list = activity.findViewById(R.id.phoneList);
        // Waits for the adapter to reach count, then builds each row with no view to reuse.
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.accountType)).getText() + " "
                    + ((TextView) row.findViewById(R.id.accountName)).getText());
        }
        return rows.toString();
    }

    private static String purchaseItemsVisible(PhoneActivity activity) {
        // A throwaway popup menu goes through the activity's own create and prepare callbacks, so
        // visibility reflects the current licence.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.phoneList)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return "[" + menu.findItem(R.id.menuPurchase).isVisible() + ", " + menu.findItem(R.id.mainMenuBundlePurchase).isVisible() + "]";
    }
}
