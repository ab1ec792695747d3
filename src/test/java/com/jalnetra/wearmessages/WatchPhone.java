/*
 * Shared helpers for the watch tests: they fill Robolectric's SMS and contacts providers, start
 * the phone side and wait until the watch sees the result. A test calls start first, then inserts
 * rows with sms, contact or insert, then waits with watchHas; sentSms captures what the phone
 * sends, and holdLink keeps the device link's executor busy so watch-to-phone work queues up. The
 * view helpers search a view tree depth first, taking the root before its children.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** The phone's data for the watch tests, and waiting until the watch has it. */
class WatchPhone {
    /**
     * sms files ALICE under thread 1 and every other address under thread 2.
     */
    static final String ALICE = "+4915111111111", BOB = "+4915122222222";
    /**
     * Taken once when the class loads, so every date built from it refers to the same instant.
     */
    static final long NOW = System.currentTimeMillis();

    /** The phone, able to send SMS, once the watch has its SMS list. */
    static void start() {
        // Robolectric has no SMS service to name the SMS subscription.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // Clearing the last sent messages keeps sentSms from returning a message left over from
        // earlier.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultimediaMessageParams();
        TestSupport.phone();
        // The list only has to exist; it may still be empty.
        TestSupport.waitFor("the SMS list", () -> PhoneData.get(app(), selector("SMS")) != null);
    }

    /**
     * Columns come in name/value pairs, so an odd count throws on the missing value; the uri may
     * be a Uri or a String since only its toString is used.
     */
    static Uri insert(Object uri, Object... columns) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            v.putObject((String) columns[i], columns[i + 1]);
        }
        return app().getContentResolver().insert(Uri.parse(uri.toString()), v);
    }

    static void sms(String address, String body, long date, boolean read, boolean fromMe) {
        // fromMe gives type 2, the provider's sent type; otherwise type 1, received.
        insert("content://sms", "thread_id", address.equals(ALICE) ? 1 : 2, "address", address, "body", body,
                "date", date, "read", read ? 1 : 0, "type", fromMe ? 2 : 1);
    }

    static void contact(String name, String number, byte[] photo) {
        Uri contact = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", name);
        // The phone row is linked to the contact through the id at the end of the new contact's
        // Uri; data1 holds the number.
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", contact.getLastPathSegment(), "data1", number);
        if (photo != null) {
            // data15 is the blob column that holds a contact's photo.
            insert(contact + "/photo", "data15", photo);
        }
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black PNG; its width is what tests read back to recognise the photo.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static MessagesApi.ConversationsSelector selector(String accountId) {
        MessagesApi.ConversationsSelector selector = new MessagesApi.ConversationsSelector();
        selector.accountId = accountId;
        return selector;
    }

    /** Lets the phone reload after a change; waits for a matching conversation on the watch. */
    static Conversation watchHas(String what, String accountId, Predicate<Conversation> condition) {
        // Lets delayed work posted within the next 600 ms of looper time run, such as a reload
        // after a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Conversation[] found = new Conversation[1];
        TestSupport.waitFor(what, () -> {
            List<Conversation> list = PhoneData.get(app(), selector(accountId));
            // The assignment inside the condition keeps the first match, so the wait and the
            // result come from the same poll.
            return list != null && (found[0] = list.stream().filter(condition).findFirst().orElse(null)) != null;
        });
        return found[0];
    }

    /** Waits for the phone's SMS, reports it sent; returns "address: text". */
    static String sentSms() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        // Sending the first sent-intent with RESULT_OK tells the app the SMS went out; the parts
        // are joined with no separator.
        params.getSentIntents().get(0).send(app(), Activity.RESULT_OK, null);
        return params.getDestinationAddress() + ": " + String.join("", params.getParts());
    }

    /** Holds the device link (60 s at most) until the latch is counted down. */
    static CountDownLatch holdLink() throws Exception {
        // Reads the static executor named "thread" by reflection, so a renamed field fails here at
        // run time.
        Field thread = Class.forName("com.jalnetra.wearlibrary.DeviceLink").getDeclaredField("thread");
        thread.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((ExecutorService) thread.get(null)).execute(() -> {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the executor can see it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    static ActivityController<ConversationActivity> open(Conversation conversation) {
        return Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getStartIntent(app(), conversation, false, null, null, null, false)).setup();
    }

    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The loop only descends when the view is a ViewGroup; leaves add just themselves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static List<String> texts(View view) {
        // Only views that are shown count, so hidden rows and fields are left out.
        return find(view, TextView.class).stream().filter(View::isShown).map(v -> v.getText().toString()).toList();
    }

    static TextView text(View view, String text) {
        // get throws NoSuchElementException when no view shows the text.
        return find(view, TextView.class).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get();
    }

    static ActivityActionDrawerItem action(View view, String label) {
        // Drawer actions are found by their label, whose parent is the clickable item.
        return (ActivityActionDrawerItem) text(view, label).getParent();
    }
}
