/*
 * Drives NotificationsMonitor with hand-built StatusBarNotifications under Robolectric, then
 * checks what MessagesApi's watch-side queries and sends show: conversations, cards and fired
 * reply actions. The helpers build the inputs. install registers a launchable package, whatsApp
 * binds and connects the monitor and adds the account, and message and action build notifications
 * whose wearable actions carry a RemoteInput keyed "text". watch and ask register a PhoneData
 * query whose AtomicReference holds the latest answer. Answers arrive asynchronously, so each test
 * posts or removes notifications and then polls with waitFor until the expected state shows.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.util.PersistantData;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Other apps' notifications become watch conversations, replies go through their action; the account rules. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {
    /**
     * WA is the package every WhatsApp notification here is posted under, and WAID is the account
     * id the watch query asks for, so conversations from WA are expected under that account.
     */
    static final String WA = "com.whatsapp", WAID = "EXTERNAL_WhatsApp";

    /**
     * Registers pkg with the shadow package manager at the given versionCode and gives it a Main
     * activity with a MAIN/LAUNCHER filter, so the package appears installed and launchable to
     * code that queries the package manager.
     */
    static void install(String pkg, int versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        var pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Up to date WhatsApp, the listener bound and connected as the system does, the account added. */
    static NotificationsMonitor whatsApp() throws Exception {
        install(WA, 451756);
        // After the service is created and bound, the listener's connected callback is invoked by
        // hand, as the system would after connecting it.
        NotificationsMonitor monitor = Robolectric.buildService(NotificationsMonitor.class).create().bind().get();
        monitor.onListenerConnected();
        addable("WhatsApp");
        return monitor;
    }

    /** The addable account types; the one of type add is added as the accounts screen does. */
    static List<String> addable(String add) {
        // Collects every addable provider's type in the order MessagesApi returns them; with add
        // null nothing is added and the call only lists the types, which is how the later
        // assertions read the list.
        List<String> types = new ArrayList<>();
        for (MessagesApi.AccountProvider provider : MessagesApi.getInstance().getAddableAccountProviders()) {
            types.add(provider.getType());
            if (provider.getType().equals(add)) {
                provider.onAddAccount(null);
            }
        }
        return types;
    }

    static Notification.Action action(String pkg, String title) {
        // Each PendingIntent broadcasts an intent whose action is pkg + "." + title, for example
        // "com.whatsapp.Reply", so the broadcast list shows which action fired; FLAG_MUTABLE lets
        // the reply's remote input results be filled in when it is sent.
        PendingIntent intent = PendingIntent.getBroadcast(app(), 0, new Intent(pkg + "." + title), PendingIntent.FLAG_MUTABLE);
        // The RemoteInput key "text" is the one the first test reads the sent reply back from with
        // getResultsFromIntent.
        return new Notification.Action.Builder(null, title, intent).addRemoteInput(new RemoteInput.Builder("text").build()).build();
    }

    static Notification.Builder message(String title, String text, long when, Notification.Action... actions) {
        // Actions are attached only through the WearableExtender, so the notification carries them
        // as wearable actions and not as its own actions.
        Notification.WearableExtender wearable = new Notification.WearableExtender();
        for (Notification.Action action : actions) {
            wearable.addAction(action);
        }
        return new Notification.Builder(app(), "other").setSmallIcon(R.drawable.ic_add).setContentTitle(title)
                .setContentText(text).setWhen(when).extend(wearable);
    }

    static StatusBarNotification sbn(String pkg, Notification notification) {
        // Every notification gets id 1 and a null tag, and its post time is taken from
        // notification.when, so two posts from one package differ only in their content.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, notification.when);
    }

    static StatusBarNotification post(String from, String text, long when) {
        return sbn(WA, message(from, text, when, action(WA, "Reply")).build());
    }

    /** The watch asks the phone; the reference gets each answer. */
    static <T> AtomicReference<T> ask(Serializable selector) {
        // Holds null until the first answer and afterwards the latest one, so callers poll it with
        // waitFor and may see it replaced several times.
        AtomicReference<T> seen = new AtomicReference<>();
        PhoneData.query(app(), selector, new PhoneData.PhoneDataCallback<T>() {
            public Context getContext() { return app(); }
            public void onDataReceived(T data) { seen.set(data); }
        });
        return seen;
    }

    static AtomicReference<ArrayList<Conversation>> watch(String accountId) {
        MessagesApi.ConversationsSelector selector = new MessagesApi.ConversationsSelector();
        selector.accountId = accountId;
        return ask(selector);
    }

    static Conversation find(AtomicReference<ArrayList<Conversation>> seen, String name) {
        // Returns null both before any answer and when no conversation has that name, so waitFor
        // conditions test for null either way; with duplicate names the first match wins.
        return seen.get() == null ? null : seen.get().stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    static List<String> texts(Conversation conversation) {
        // Message texts in stored order, including any "$$mms$$" style prefix and HTML escaping,
        // as the media test expects them.
        return conversation.messages.stream().map(m -> m.message).collect(Collectors.toList());
    }

    /** The watch sends: "" on success, else the failure. */
    static String send(Conversation conversation, String text) {
        // An empty string marks success so that any non-null value ends the wait while a failure
        // keeps its message; a timeout is reported as "timeout".
        AtomicReference<String> result = new AtomicReference<>();
        MessagesApi.getInstance().sendMessage(conversation, text, new PhoneActions.PhoneActionCallback() {
            public void onSuccess() { result.set(""); }
            public void onFail(String error) { result.set(error); }
            public void onTimeout() { result.set("timeout"); }
        });
        waitFor("the send's answer", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void whatsAppMessageReachesWatchAndReplyFiresItsAction() throws Exception {
        var monitor = whatsApp();
        var seen = watch(WAID);
        // Mark as read comes before Reply, and the send below must fire Reply, so the choice is
        // not simply the first action.
        monitor.onNotificationPosted(sbn(WA, message("Anna", "Dinner at 8?", 1000, action(WA, "Mark as read"), action(WA, "Reply")).build()));
        waitFor("Anna's conversation", () -> find(seen, "Anna") != null);
        Conversation anna = find(seen, "Anna");
        assertEquals(List.of("Dinner at 8?"), texts(anna));
        assertTrue(anna.canReply);

        // Success comes back as "", and the first broadcast on the shadow app is the Reply intent
        // with the sent text under the key "text".
        assertEquals("", send(anna, "On my way"));
        Intent fired = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.whatsapp.Reply", fired.getAction());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(fired).getCharSequence("text").toString());
        // The sent text joins the conversation as a second message, marked as from me.
        waitFor("the reply in the conversation", () -> find(seen, "Anna").messages.size() == 2);
        assertTrue(find(seen, "Anna").messages.get(1).fromMe);

        // An action that takes no text still fires as the reply.
        PendingIntent open = PendingIntent.getBroadcast(app(), 0, new Intent("com.whatsapp.Open"), PendingIntent.FLAG_MUTABLE);
        // Ben's only action has no RemoteInput; the send still succeeds and broadcasts
        // com.whatsapp.Open as the second intent.
        monitor.onNotificationPosted(sbn(WA, message("Ben", "Call me", 2000, new Notification.Action.Builder(null, "Open", open).build()).build()));
        waitFor("Ben's conversation", () -> find(seen, "Ben") != null);
        assertEquals("", send(find(seen, "Ben"), "Calling"));
        assertEquals("com.whatsapp.Open", shadowOf(app()).getBroadcastIntents().get(1).getAction());

        // With no active network the send fails with the app's not-connected string.
        shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(app().getString(R.string.sending_failed_not_connected), send(anna, "Late"));
    }

    static Notification card(String name) {
        // Looks the card up under the notification id the test expects: the hash of
        // "App_com.whatsapp_" plus the name, mod 65000, plus 2; hashCode can be negative and
        // Java's % keeps the sign, so the id can be negative too.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(("App_com.whatsapp_" + name).hashCode() % 65000 + 2);
    }

    @Test
    public void removedNotificationMarksReadAndRemovesCardsOnlyWhenSynced() throws Exception {
        var monitor = whatsApp();
        var seen = watch(WAID);
        // This same StatusBarNotification is removed twice below, once with sync off and once with
        // it on, to compare the two outcomes.
        StatusBarNotification anna = post("Anna", "hi", 1000);
        monitor.onNotificationPosted(anna);
        waitFor("Anna's card and photo", () -> card("Anna") != null && MessagesApi.getInstance().getPhoto(find(seen, "Anna")) != null);

        sync(false);
        monitor.onNotificationRemoved(anna);
        // Bob comes after the removal on the phone's queue and on the link.
        monitor.onNotificationPosted(post("Bob", "yo", 2000));
        // A card without a photo is posted again when the photo comes, so both are waited for.
        waitFor("Bob's card and photo", () -> card("Bob") != null && MessagesApi.getInstance().getPhoto(find(seen, "Bob")) != null);
        // With sync off, the removal left Anna's message unread and her card in place; Bob's card
        // is awaited first so that the removal has surely been handled before these checks.
        assertFalse(find(seen, "Anna").messages.get(0).read);
        assertNotNull(card("Anna"));

        sync(true);
        monitor.onNotificationRemoved(anna);
        // With sync on, the same removal marks Anna's message read and then clears every card of
        // the account, Bob's included.
        waitFor("Anna read", () -> find(seen, "Anna").messages.get(0).read);
        waitFor("all the account's cards gone", () -> card("Anna") == null && card("Bob") == null);
    }

    static void sync(boolean on) {
        // commit writes synchronously, so the setting is in place before the next monitor call
        // reads it.
        DefaultSharedPreferences.get(app()).edit().putBoolean("sync_notifications", on).commit();
    }

    /**
     * Joins the helper's sender and text with "|", for example "Club|Bob: hi"; an empty right side
     * means the helper gave no text.
     */
    static String parsed(String pkg, Notification notification) {
        StatusBarNotification sbn = sbn(pkg, notification);
        return AppNotificationHelper.getAppMessageFrom(sbn) + "|" + AppNotificationHelper.getAppMessageText(sbn);
    }

    /**
     * Builds one notification whose wearable actions carry the given titles in order and returns
     * the chosen reply action's title, or null when none is chosen, as with no actions at all.
     */
    static String replyTitle(String pkg, String... titles) {
        Notification.Action[] actions = Arrays.stream(titles).map(title -> action(pkg, title)).toArray(Notification.Action[]::new);
        var chosen = AppNotificationHelper.getAppMessageReplyAction(sbn(pkg, message("A", "b", 0, actions).build()));
        return chosen == null ? null : chosen.title.toString();
    }

    @Test
    public void perAppParsingAndReplyActionChoice() {
        // Each row holds package, title, text and the expected "from|text". A "Bob @ Club" title,
        // or a "WhatsApp" title with that prefix in the text, yields the group Club and "Bob: "
        // before the text. "3 new messages" yields an empty text. Slack's title loses its
        // parenthesised prefix.
        String[][] cases = {{WA, "WhatsApp", "Bob @ Club: hi", "Club|Bob: hi"}, {WA, "Bob @ Club", "hello", "Club|Bob: hello"},
                {WA, "Anna", "3 new messages", "Anna|"}, {"com.Slack", "(acme) general", "Bob: done", "general|Bob: done"}};
        for (String[] c : cases) {
            assertEquals(c[3], parsed(c[0], message(c[1], c[2], 0).build()));
        }
        // Telegram's MessagingStyle names the group in its conversation title.
        Notification.MessagingStyle group = new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
                .setConversationTitle("Family (3)").setGroupConversation(true).addMessage("hi", 0, new Person.Builder().setName("Anna").build());
        // The group comes from the conversation title with " (3)" removed, and the text is the
        // message without its sender.
        assertEquals("Family|hi", parsed("org.telegram.messenger", message("Anna", "hi", 0).setStyle(group).build()));

        // For WA, com.kakao.talk and com.facebook.orca the second title is chosen; for com.Slack
        // the first is kept even though Answer follows.
        assertEquals("REPLY", replyTitle(WA, "Mark read", "REPLY"));
        assertEquals("답장", replyTitle("com.kakao.talk", "읽음", "답장"));
        assertEquals("Answer", replyTitle("com.facebook.orca", "Like", "Answer"));
        assertEquals("Archive", replyTitle("com.Slack", "Archive", "Answer"));
        assertEquals(null, replyTitle(WA));
    }

    @Test
    public void whatsAppMediaToggleAndDateRule() throws Exception {
        var monitor = whatsApp();
        var seen = watch(WAID);
        String photo = "\uD83D\uDCF7 Photo";
        String video = "\uD83C\uDFA5 Video";
        // Every second photo or video of a sender is skipped; the same date or the same text adds nothing.
        Object[][] posts = {{photo, 1000L}, {photo, 2000L}, {photo, 3000L}, {"hi", 3000L}, {"hi", 4000L}, {"hi", 5000L}, {"Tom & Jerry", 5500L}, {"Tom & Jerry", 5600L}, {video, 6000L}, {video, 6500L}};
        for (Object[] p : posts) {
            monitor.onNotificationPosted(post("Anna", (String) p[0], (Long) p[1]));
        }
        // A big picture adds nothing; without any action a sender is ignored, up to date WhatsApp reuses Anna's.
        monitor.onNotificationPosted(sbn(WA, message("Anna", "look", 7000, action(WA, "Reply"))
                .setStyle(new Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))).build()));
        monitor.onNotificationPosted(sbn(WA, message("Bob", "no action", 8000).build()));
        monitor.onNotificationPosted(sbn(WA, message("Anna", "last", 9000).build()));
        waitFor("Anna's last message", () -> find(seen, "Anna") != null && texts(find(seen, "Anna")).contains("last"));
        // Trace of the list: photos at 1000, 2000 and 3000 keep the first and third; "hi" at 3000
        // shares the photo's date and adds nothing; "hi" at 4000 is kept; "hi" at 5000 repeats its
        // text; "Tom & Jerry" is kept once and escaped as &amp;; of the two videos only the first
        // is kept; the big picture and Bob add nothing, and "last" ends the list.
        assertEquals(List.of("$$mms$$ " + photo, "$$mms$$ " + photo, "hi", "Tom &amp; Jerry", "$$video$$ " + video, "last"), texts(find(seen, "Anna")));
        // Bob, posted without any action, never became a conversation, so Anna's is the only one.
        assertEquals(1, seen.get().size());
    }

    @Test
    public void addableProvidersAndSavedAccounts() throws Exception {
        TestSupport.phone();
        install("org.telegram.messenger", 1);
        // While the SMS account exists, Sms is not addable, leaving only the installed Telegram.
        assertEquals(List.of("Telegram"), addable(null));
        MessagesApi.getInstance().removeAccount(MessagesApi.getInstance().getSmsAccountProvider().getConversationAccount());
        var monitor = whatsApp();
        // Removing the SMS account makes Sms addable again, and WhatsApp, added inside whatsApp(),
        // is not listed.
        assertEquals(List.of("Sms", "Telegram"), addable(null));
        var seen = watch(WAID);
        monitor.onNotificationPosted(post("Anna", "hi", 1000));
        waitFor("Anna", () -> find(seen, "Anna") != null);

        // After a restart the stored accounts come back (the removed SMS one stays away), and the
        // conversations too, without reply actions until a new notification comes.
        MessagesApi.init(app());
        assertEquals(List.of("Sms", "Telegram"), addable(null));
        var again = watch(WAID);
        waitFor("Anna again", () -> find(again, "Anna") != null && !find(again, "Anna").canReply);
        // The restored conversation has no reply action, so the send fails and reports the
        // IOException class name as its error.
        assertEquals("java.io.IOException", send(find(again, "Anna"), "hello"));

        // A stored "Google" account is rebuilt as Hangouts.
        PersistantData.save(app(), "Accounts", out -> {
            // Writes the stored Accounts record in the order the app reads it back: a boolean, the
            // id "GOOGLE_me", "me", the type "Google" and a final boolean.
            out.writeBoolean(true);
            out.writeUTF("GOOGLE_me");
            out.writeUTF("me");
            out.writeUTF("Google");
            out.writeBoolean(false);
        });
        MessagesApi.init(app());
        install("com.google.android.talk", 1);
        // With the Google account restored, Hangouts is not offered even though its package is
        // installed.
        assertFalse(addable(null).contains("Hangouts"));
        AtomicReference<ArrayList<MessagesApi.ConversationAccount>> google = ask(new MessagesApi.AccountsSelector());
        // The restored account keeps its stored type "Google".
        waitFor("the Google account", () -> google.get() != null && google.get().get(0).type.equals("Google"));
        var hangouts = watch("GOOGLE_me");
        // The post from the com.google.android.talk package is expected to land in the GOOGLE_me
        // account.
        monitor.onNotificationPosted(sbn("com.google.android.talk", message("Carl", "yo", 1000, action("talk", "Reply")).build()));
        waitFor("Carl in the Google account", () -> find(hangouts, "Carl") != null);
    }
}
