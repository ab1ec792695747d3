/*
 * Runs WearActivity's conversation list from start to end in one test: with no phone, with an
 * empty SMS account, then with two threads and a contact. Rows are read from the adapter inside
 * the list's header wrapper, and rows that open other screens are checked by the short class name
 * of the next started activity. The same list is used to search, to send an SMS to a typed number
 * and, opened with a share intent, to pass a picture and text on to the chosen conversation. All
 * phone-side data goes through WatchPhone's helpers.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static com.jalnetra.wearmessages.WatchPhone.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.*;

import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.FormEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class WearListTest {

    private WearActivity activity;
    private ListView list;

    private WearListViewAdpater adapter() {
        // The list is wrapped in a HeaderViewListAdapter for its header views, so the app's own
        // adapter is taken from inside it.
        return (WearListViewAdpater) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private CharSequence row(int i) {
        // The row text is built by the adapter from the item, and may be Spanned.
        return adapter().getText(adapter().getItem(i));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            rows.add(row(i).toString());
        }
        return rows;
    }

    private Integer image(int i) {
        Bitmap image = adapter().getImageIconBitmap(adapter().getItem(i));
        // Returns the image's width, or null while no image has loaded yet.
        return image == null ? null : image.getWidth();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(WearActivity.class, intent).setup().get();
        // The first ListView in the window is the conversation list.
        list = find(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    private String next() {
        // The short class name, such as ".ConversationActivity", relative to the app's package.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void listShowsThePhonesConversations() throws Exception {
        // Without an SMS account a typed number is no row.
        open(new Intent());
        find(list, EditText.class).get(0).setText("+4917655566677");
        // The typed number gives no row while there is no SMS account.
        assertEquals(List.of(), rows());
        start();
        open(new Intent());
        // An account without conversations gets a placeholder, which a search hides.
        waitFor("the placeholder", () -> rows().equals(List.of("My phone\nNo messages yet")));
        EditText search = find(list, EditText.class).get(0);
        search.setText("my");
        assertEquals(List.of(), rows());
        search.setText("");

        contact("Alice Smith", ALICE, png(20, 30));
        sms(ALICE, "Hello watch", NOW - 1000, false, false);
        sms(BOB, "Old news", NOW - 60000, true, false);
        // Waiting for conversation "2" also means the phone has loaded the contact and the first
        // thread.
        watchHas("Bob", "SMS", c -> c.id.equals("2"));
        // Alice's photo (20 px), Bob's initials (48 dp); unread Alice in bold.
        waitFor("the photos", () -> rows().size() == 2 && image(0) != null && image(1) != null);
        assertEquals(List.of("Alice Smith\nHello watch", BOB + "\nOld news"), rows());
        assertEquals(List.of(20, 48), List.of(image(0), image(1)));
        // Only the first five characters are checked, enough to cover the start of the name.
        assertEquals(1, ((Spanned) row(0)).getSpans(0, 5, StyleSpan.class).length);
        assertEquals(0, ((Spanned) row(1)).getSpans(0, 5, StyleSpan.class).length);

        list.performItemClick(null, 1, 0);
        assertEquals(".ConversationActivity", next());
        // A long click on the same row opens that conversation's notification settings.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertEquals(".ConversationNotificationSettingsActivity", next());
        action(activity.getDrawer(), "Settings").click();
        assertEquals(".SettingsActivity", next());
        // Refresh has the phone load again: a contact renamed there.
        ContentValues renamed = new ContentValues();
        renamed.put("display_name", "Alice Jones");
        // No selection renames every contact, and only one exists.
        app().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, renamed, null, null);
        text(list, "Refresh").performClick();
        waitFor("the new name", () -> row(0).toString().equals("Alice Jones\nHello watch"));

        // Search by name or number; a typed number (4+ digits or '+') is a row on the SMS account.
        search.setText("ali");
        assertEquals(List.of("Alice Jones\nHello watch"), rows());
        // The spaces are trimmed; "+491" matches both stored numbers and also becomes a
        // typed-number row.
        search.setText(" +491 ");
        assertEquals(List.of("Alice Jones\nHello watch", BOB + "\nOld news", "+491\n+491"), rows());
        // Three digits with no '+' match nothing and are too short to be a number row.
        search.setText("123");
        assertEquals(List.of(), rows());
        search.setText("+4917655566677");
        list.performItemClick(null, 1, 0);
        Activity typed = Robolectric.buildActivity(ConversationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        find(typed.getWindow().getDecorView(), FormEditText.class).get(0).setText("Hi");
        action(typed.getWindow().getDecorView(), "Send").click();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // sentSms also reports the message sent; the text ends with the default signature for this
        // model.
        assertEquals("+4917655566677: Hi Sent from my " + Build.MODEL, sentSms());
        // The phone's provider gets the sent message as thread 3, type 2, as the real send would
        // add it.
        insert("content://sms", "thread_id", 3, "address", "+4917655566677", "body", "Hi", "date", NOW, "read", 1, "type", 2);
        search.setText("");
        // The new thread is the newest, so it comes first.
        waitFor("the new thread", () -> rows().get(0).startsWith("+4917655566677\n"));

        // A shared picture goes to the conversation chosen among those that take one (SMS here).
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        // The manifest routes an image share to WearActivity.
        assertEquals(WearActivity.class.getName(), app().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        open(share);
        waitFor("the rows to share with", () -> rows().size() == 3);
        // Own messages show with "Me: " before their text.
        assertEquals(List.of("+4917655566677\nMe: Hi", "Alice Jones\nHello watch", BOB + "\nOld news"), rows());
        list.performItemClick(null, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The picture's Uri and the text both go on to the next activity.
        assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), next.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("look", next.getStringExtra(Intent.EXTRA_TEXT));
    }
}
