/*
 * Fills Robolectric's SMS, MMS, MMS part and contacts providers with rows, asks MessagesApi for
 * the SMS account's conversations through a callback, and checks what arrives. Each callback
 * answer is appended to a list, and answer() waits until the newest one meets a condition, keyed
 * by conversation id. After a query or a provider change, settle() must run so that the main
 * looper runs the observers' callbacks and their delayed reload. insert, sms and watchConversation
 * are static so that SmsSendTest can build its rows and its conversation with them.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/** The phone's SMS/MMS and contacts as the watch's conversation query sees them. */
@RunWith(RobolectricTestRunner.class)
public class SmsConversationsTest {
    /**
     * These are the provider URIs the tests insert into. Parts are linked to their MMS row by the
     * "mid" column.
     */
    static final Uri SMS = Uri.parse("content://sms");
    static final Uri MMS = Uri.parse("content://mms");
    static final Uri PART = Uri.parse("content://mms/part");

    /**
     * Every answer is kept, but only the last one is inspected.
     */
    private final List<ArrayList<Conversation>> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // With the US as SIM country, local forms such as 202-555-0100 come out as +12025550100.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        TestSupport.phone();
    }

    /** Inserts a row of column/value pairs and returns its id. */
    static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Even indexes hold column names and odd indexes their values, so an odd-length array
        // fails at i + 1.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // Byte arrays are stored as blobs, null stays null, and any other value is stored as
            // its string.
            if (value instanceof byte[]) {
                values.put((String) columnsAndValues[i], (byte[]) value);
            } else {
                values.put((String) columnsAndValues[i], value == null ? null : value.toString());
            }
        }
        // The new id is the last path segment of the URI that the insert returns.
        return Long.parseLong(app().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    static long contact(String name, String number) {
        // A contact row and then a phone data row linked to it by contact_id, with the number in
        // data1.
        long id = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", name);
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", id, "data1", number);
        return id;
    }

    /**
     * read is 0 or 1. type follows the Telephony SMS types: 1 is inbox, 2 is sent and 3 is draft.
     */
    static long sms(int thread, String address, String body, long date, int read, int type) {
        return insert(SMS, "thread_id", thread, "address", address, "body", body, "date", date, "read", read, "type", type);
    }

    /** Asks for the SMS account's conversations as the watch does. */
    private void query() {
        MessagesApi.getInstance().queryConversations("SMS", new PhoneData.PhoneDataCallback<ArrayList<Conversation>>() {
            @Override
            public Context getContext() {
                return app();
            }

            @Override
            public void onDataReceived(ArrayList<Conversation> data) {
                answers.add(data);
            }
        });
    }

    /** Runs the observers' change callbacks, then their 500 ms delayed reload. */
    static void settle() {
        // idle runs the tasks already posted, and idleFor moves the clock 500 ms on so the delayed
        // ones run too.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for an answer that satisfies the condition and returns it by conversation id. */
    private Map<String, Conversation> answer(String what, Predicate<Map<String, Conversation>> condition) {
        // A one-element array, because a lambda cannot assign a local variable.
        Map<String, Conversation>[] found = new Map[1];
        waitFor(what, () -> {
            if (answers.isEmpty()) {
                return false;
            }
            Map<String, Conversation> byId = new HashMap<>();
            // Only the newest answer is keyed, so the older answers never satisfy the condition.
            for (Conversation conversation : answers.get(answers.size() - 1)) {
                byId.put(conversation.id, conversation);
            }
            found[0] = byId;
            return condition.test(byId);
        });
        return found[0];
    }

    /** The conversation of the thread as a second watch query gets it. */
    static Conversation watchConversation(String id) {
        // A fresh instance has its own answers list, so another test class can use this without
        // running this class's setup.
        SmsConversationsTest watch = new SmsConversationsTest();
        watch.query();
        settle();
        return watch.answer("conversation " + id, c -> c.containsKey(id)).get(id);
    }

    private static String texts(Conversation conversation) {
        StringBuilder texts = new StringBuilder();
        for (ConversationMessage message : conversation.messages) {
            // Each message is written as id, "<" for received or ">" for sent, the text, and "*"
            // if unread, for example "7<Hi*".
            texts.append(message.id).append(message.fromMe ? ">" : "<").append(message.message)
                    .append(message.read ? "" : "*").append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    public void smsAndMmsBecomeConversationsWithContactsNormalisedNumbersLimitsAndSnippets() {
        // Limits each conversation to its three newest messages.
        DefaultSharedPreferences.get(app()).edit().putString("conversation_message_count", "3").commit();
        // The contacts hold a local form, a +1 form, a number with no name, and a French number.
        long alice = contact("Alice", "(202) 555-0100");
        contact("Bob", "+1 202 555 0111");
        contact(null, "+1 202 555 0122");
        long carol = contact("Carol", "+33 1 23 45 67 89");
        // Thread 1 has five rows. The draft is excluded, and the limit of 3 then drops "oldest",
        // which leaves Hi at 1000, the MMS and the sent row at 3000.
        sms(1, "+12025550100", "oldest", 100, 1, 2);
        long read = sms(1, "202-555-0100", "Hi", 1000, 1, 1);
        sms(1, "2025550100", "draft", 1500, 0, 3);
        // An inbox MMS (msg_box 1) that is unread, with a date in seconds. Its text part is shown
        // after the marker, as "$$mms$$Photo!".
        long mms = insert(MMS, "thread_id", 1, "date", 2, "read", 0, "msg_box", 1);
        insert(PART, "mid", mms, "ct", "text/plain", "text", "Photo!");
        // The text keeps the double space and turns the newline into <br>. The snippet collapses
        // both and adds the "Me: " prefix for a sent row.
        long sent = sms(1, "2025550100", "See  you\nsoon", 3000, 1, 2);
        // A sender name with no digits is kept as it is, and with no contact the photo id is 0.
        long vodafone = sms(2, "VODAFONE", "Top up", 500, 0, 1);
        // This local-form number is matched to Carol's +33 contact.
        sms(3, "0123456789", "Bonjour", 700, 1, 1);
        // With a null address, both name and address come out empty.
        sms(4, null, "nobody", 800, 1, 1);
        // An MMS with no parts in its own thread. It is not among the five conversations expected
        // below.
        insert(MMS, "thread_id", 9, "date", 5, "read", 0, "msg_box", 1);
        // A sent MMS (msg_box 2) at 4 s is thread 2's newest message. It has only an image part,
        // so its text is the bare marker and the snippet is "Me: " plus the attachment symbol.
        long lastMms = insert(MMS, "thread_id", 2, "date", 4, "read", 1, "msg_box", 2);
        insert(PART, "mid", lastMms, "ct", "image/png");

        query();
        settle();
        // Five conversations: four threads, and Bob, who has no messages and is keyed by "contact"
        // plus his normalised number. The nameless contact does not appear.
        Map<String, Conversation> got = answer("the conversations", c -> c.size() == 5);

        assertEquals(new TreeSet<>(Arrays.asList("1", "2", "3", "4", "contact+12025550111")), got.keySet());
        Conversation a = got.get("1");
        // The name comes from the contact, the address is normalised, and the photo id is the
        // contact id.
        assertEquals("Alice +12025550100 " + alice, a.name + " " + a.address + " " + a.photoId);
        assertTrue(a.canReply);
        assertEquals(read + "<Hi mms_" + mms + "<$$mms$$Photo!* " + sent + ">See  you<br>soon",
                texts(a));
        // The MMS date of 2 seconds appears as 2000 ms, which places it between Hi and the sent
        // message.
        assertEquals(2000, a.messages.get(1).date);
        assertEquals("Me: See you soon", a.snippet);

        Conversation v = got.get("2");
        assertEquals("VODAFONE VODAFONE 0", v.name + " " + v.address + " " + v.photoId);
        assertEquals(vodafone + "<Top up* mms_" + lastMms + ">$$mms$$", texts(v));
        assertEquals("Me: \ud83d\udcce", v.snippet);
        assertEquals("Carol " + carol, got.get("3").name + " " + got.get("3").photoId);
        assertEquals("", got.get("4").name + got.get("4").address);
        Conversation bob = got.get("contact+12025550111");
        assertEquals("Bob +12025550111 0", bob.name + " " + bob.address + " " + bob.messages.size());
    }

    @Test
    public void readRemovedAndHiddenSetsOutliveARestartAndTextraIgnoresTheProviderFlag() {
        // Thread 1 has a and b unread and e read in the provider. d is the only message of thread
        // 3.
        long a = sms(1, "2025550100", "a", 100, 0, 1);
        long b = sms(1, "2025550100", "b", 200, 0, 1);
        long e = sms(1, "2025550100", "e", 300, 1, 1);
        sms(2, "2025550111", "c", 300, 0, 1);
        long d = sms(3, "2025550122", "d", 400, 1, 1);
        query();
        settle();
        Map<String, Conversation> got = answer("three threads", c -> c.size() == 3);
        assertEquals(a + "<a* " + b + "<b* " + e + "<e", texts(got.get("1")));
        SmsAccountProvider provider = MessagesApi.getInstance().getSmsAccountProvider();
        // The first mark changes state and returns true. The same id a second time returns false.
        assertTrue(provider.markMessagesAsRead(Arrays.asList("" + a)));
        assertFalse(provider.markMessagesAsRead(Arrays.asList("" + a)));
        // Removing d empties thread 3, which stays listed with no messages.
        provider.removeMessages(Arrays.asList("" + b, "" + d));
        provider.hideConversation("2");
        answer("the hidden thread gone", c -> c.size() == 2);

        // The restart reads the stored sets; a new row makes its answer differ from the last one.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.textra");
        // A new init reads the stored read, removed and hidden sets again.
        MessagesApi.init(app());
        // The new row makes the answer after the restart differ from the last one, so the
        // condition can tell them apart.
        long f = sms(1, "2025550100", "f", 500, 0, 1);
        settle();
        got = answer("the answer after the restart", c -> texts(c.get("1")).contains("<f"));
        // a reads as read from the stored set, b stays removed, and e shows unread although its
        // row has read = 1.
        assertEquals(a + "<a " + e + "<e* " + f + "<f*", texts(got.get("1")));
        // Thread 2 stays hidden after the restart.
        assertEquals("[1, 3]", new TreeSet<>(got.keySet()).toString());
        assertEquals(0, got.get("3").messages.size());
    }

    @Test
    public void newSmsRowsAndTheMmsBroadcastReloadTheWatchsConversations() {
        sms(1, "2025550100", "first", 100, 1, 1);
        query();
        settle();
        answer("the first SMS", c -> c.containsKey("1"));

        // The new row reaches an observer, so settle runs the reload without a new query.
        long second = sms(1, "2025550100", "second", 200, 0, 1);
        settle();
        Map<String, Conversation> got = answer("the new SMS", c -> c.get("1").messages.size() == 2);
        // The snippet of a received message has no "Me: " prefix.
        assertEquals("second", got.get("1").snippet);

        // A change that no observer sees shows after the MMS push broadcast (sent without its MIME
        // type, which Robolectric's manifest receiver filter does not keep).
        DefaultSharedPreferences.get(app()).edit().putString("conversation_message_count", "1").commit();
        app().sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER"));
        settle();
        got = answer("the reload of MmsReceiver", c -> c.get("1").messages.size() == 1);
        // With a limit of 1, only the newest message is left.
        assertEquals(second + "<second*", texts(got.get("1")));
    }

    @Test
    public void mmsImagesComeScaledAndContactPhotosOrAnEmptyArray() throws Exception {
        long alice = contact("Alice", "2025550100");
        // The photo is stored as a blob in data15 under the contact's photo URI.
        insert(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + alice + "/photo"), "data15", new byte[]{1, 2, 3});
        sms(1, "2025550100", "hi", 100, 1, 1);
        // A number with no contact, whose photo is expected as an empty array.
        sms(2, "2025550199", "stranger", 100, 1, 1);
        long mms = insert(MMS, "thread_id", 1, "date", 1, "read", 1, "msg_box", 1);
        insert(PART, "mid", mms, "ct", "text/plain", "text", "look");
        // A 200x100 PNG in the cache directory, which the image part points to through _data.
        File png = new File(app().getCacheDir(), "part.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        insert(PART, "mid", mms, "ct", "image/png", "_data", png.getPath());
        query();
        settle();
        // The MMS is dated 1 s, which is 1000 ms, so it comes after "hi" at 100 ms as message 1.
        Map<String, Conversation> got = answer("two threads", c -> c.size() == 2 && c.get("1").messages.size() == 2);

        List<Object> data = new ArrayList<>();
        Conversation a = got.get("1");
        // A 50x50 bound on the 200x100 image keeps its 2:1 ratio, which gives 50x25.
        MessagesApi.getInstance().queryMultiMediaMessage(a, a.messages.get(1), 50, 50, callback(data));
        MessagesApi.getInstance().queryPhoto(a, callback(data));
        MessagesApi.getInstance().queryPhoto(got.get("2"), callback(data));
        waitFor("the image and two photos", () -> data.size() == 3);
        // The two photo answers are byte arrays. Dropping them leaves only the image, whichever
        // order the answers came in.
        data.removeIf(o -> o instanceof byte[]);
        MessagesApi.ConversationMultimediaMessage image = (MessagesApi.ConversationMultimediaMessage) data.get(0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        assertEquals("50x25", bitmap.getWidth() + "x" + bitmap.getHeight());
        // After the query, getPhoto returns the stored bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, MessagesApi.getInstance().getPhoto(a));
        // With no contact, the result is an empty array and not null.
        assertArrayEquals(new byte[0], MessagesApi.getInstance().getPhoto(got.get("2")));
    }

    /**
     * One callback type that appends every answer, of any type, to the shared list.
     */
    private static <T> PhoneData.PhoneDataCallback<T> callback(List<Object> data) {
        return new PhoneData.PhoneDataCallback<T>() {
            @Override
            public Context getContext() {
                return app();
            }

            @Override
            public void onDataReceived(T t) {
                data.add(t);
            }
        };
    }
}
