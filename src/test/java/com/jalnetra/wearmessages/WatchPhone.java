package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** The phone's data for the watch tests, and waiting until the watch has it. */
class WatchPhone {
    static final String ALICE = "+4915111111111", BOB = "+4915122222222";
    static final long NOW = System.currentTimeMillis();

    /** The phone, able to send SMS; returns once the watch has the first SMS list. */
    static void start() {
        // Robolectric has no SMS service to name the SMS subscription.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        TestSupport.phone();
        TestSupport.waitFor("the SMS list", () -> conversations("SMS") != null);
    }

    /** Inserts a row of column, value pairs. */
    static Uri insert(String uri, Object... columns) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            v.putObject((String) columns[i], columns[i + 1]);
        }
        return app().getContentResolver().insert(Uri.parse(uri), v);
    }

    static void sms(String address, String body, long date, boolean read, boolean fromMe) {
        insert("content://sms", "thread_id", address.equals(ALICE) ? 1 : 2, "address", address, "body", body,
                "date", date, "read", read ? 1 : 0, "type", fromMe ? 2 : 1);
    }

    static void contact(String name, String number, byte[] photo) {
        Uri contact = insert(ContactsContract.Contacts.CONTENT_URI.toString(), "display_name", name);
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), "contact_id", contact.getLastPathSegment(), "data1", number);
        if (photo != null) {
            insert(contact + "/photo", "data15", photo);
        }
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** WhatsApp installed and added as an account. */
    static void whatsAppAccount() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.versionCode = 500000;
        shadowOf(app().getPackageManager()).installPackage(info);
        MessagesApi api = MessagesApi.getInstance();
        api.onAuthorizedAccount(new ExternalAppAccountProvider(app(), api, "WhatsApp", null, "com.whatsapp"));
    }

    /** A WhatsApp notification from Bob WA on the phone, with a reply action. */
    static void whatsApp(String text) {
        PendingIntent reply = PendingIntent.getBroadcast(app(), 0, new Intent("reply"), 0);
        Notification n = new NotificationCompat.Builder(app(), "other").setContentTitle("Bob WA").setContentText(text)
                .setWhen(NOW).setSmallIcon(R.mipmap.ic_launcher).extend(new NotificationCompat.WearableExtender()
                        .addAction(new NotificationCompat.Action.Builder(0, "Reply", reply)
                                .addRemoteInput(new RemoteInput.Builder("text").build()).build())).build();
        MessagesApi.getInstance().onPhoneNotificationAdded(new StatusBarNotification("com.whatsapp", "com.whatsapp",
                1, null, 0, 0, n, Process.myUserHandle(), null, NOW));
    }

    /** The watch's last list of the account's conversations, or null. */
    static ArrayList<Conversation> conversations(String accountId) {
        MessagesApi.ConversationsSelector selector = new MessagesApi.ConversationsSelector();
        selector.accountId = accountId;
        return PhoneData.get(app(), selector);
    }

    /** Lets the phone's reload after a change run; waits until the watch has a matching conversation. */
    static Conversation watchHas(String what, String accountId, Predicate<Conversation> condition) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Conversation[] found = new Conversation[1];
        TestSupport.waitFor(what, () -> conversations(accountId) != null
                && (found[0] = conversations(accountId).stream().filter(condition).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Waits for the SMS that the phone sends, reports it sent, and returns "address: text". */
    static String sentSms() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestSupport.waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        params.getSentIntents().get(0).send(app(), Activity.RESULT_OK, null);
        return params.getDestinationAddress() + ": " + String.join("", params.getParts());
    }

    /** Holds the device link until the latch is counted down (60 s at most): messages queue behind it. */
    static CountDownLatch holdLink() throws Exception {
        Field thread = Class.forName("com.jalnetra.wearlibrary.DeviceLink").getDeclaredField("thread");
        thread.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((ExecutorService) thread.get(null)).execute(() -> {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    static ActivityController<ConversationActivity> open(Conversation conversation) {
        return Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.getStartIntent(app(), conversation, false, null, null, null, false)).setup();
    }

    /** The texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The views of that class under the view. */
    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static TextView text(View view, String text) {
        return find(view, TextView.class).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get();
    }

    static ActivityActionDrawerItem action(View view, String label) {
        return find(view, ActivityActionDrawerItem.class).stream().filter(v -> texts(v).contains(label)).findFirst().get();
    }
}
