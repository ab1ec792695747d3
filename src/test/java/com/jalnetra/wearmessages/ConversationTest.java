/*
 * Tests the watch's conversation screen for one SMS conversation with Alice. It covers message
 * grouping under headers, scrolling to the first unread message, sending a choice, the drawer
 * actions, and deleting single messages and the whole conversation. holdLink returns a latch that
 * keeps the phone from answering until counted down. This lets the test check the screen first as
 * the watch alone shows it, then as updated by the phone. tearDown destroys the activity and
 * empties the billing's owned set, since the purchase made in the test would otherwise carry over.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static com.jalnetra.wearmessages.WatchPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.views.*;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Starts with a space because it is appended right after the sent text; on screen it appears
     * trimmed.
     */
    private static final String SIGNATURE = " Sent from my " + Build.MODEL;
    private ActivityController<ConversationActivity> controller;

    /** Closes the conversation and makes the user unpaid again, for the tests after these. */
    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // Billing keeps owned products in a private static set, cleared by reflection because it
        // outlives the test.
        Field owned = Class.forName("com.jalnetra.marketing.Billing").getDeclaredField("owned");
        owned.setAccessible(true);
        ((Set<?>) owned.get(null)).clear();
    }

    /** The names in the headers, "*" marking a bold one. */
    private static List<String> headers(View root) {
        // One entry per FormCustomView header, in screen order; a bold name gets a trailing "*".
        List<String> names = new ArrayList<>();
        for (FormCustomView header : find(root, FormCustomView.class)) {
            TextView name = header.findViewById(R.id.messageHeaderName);
            names.add(name.getText() + (name.getTypeface().getStyle() == Typeface.BOLD ? "*" : ""));
        }
        return names;
    }

    /** Taps the drawer action; a delayed one runs after its 2 s. */
    private static void tap(View root, String action) {
        action(root, action).click();
        // Two seconds of main-looper time lets delayed drawer actions run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void conversationShowsSendsAndDeletes() throws Exception {
        // "huge" gives 24 px message text; the choices are split by line and trimmed with blanks
        // dropped, leaving "Yes" and "No".
        DefaultSharedPreferences.get(app()).edit().putString("conversation_text_size", "huge")
                .putString("text_choices", "Yes\n No \n\n").commit();
        start();
        contact("Alice Smith", ALICE, null);
        // Three hours back (10800000 ms); One, Two and Three are 600000 and then 600001 ms apart,
        // the gap that just splits a group.
        long t = NOW - 3 * 3600000;
        sms(ALICE, "One", t, true, false);
        sms(ALICE, "Two", t + 600000, true, false);
        sms(ALICE, "Three", t + 1200001, true, false);
        sms(ALICE, "Mine", t + 1300000, true, true);
        sms(ALICE, "Four?", NOW - 1000, false, false);
        File picture = new File(app().getFilesDir(), "picture.png");
        Files.write(picture.toPath(), png(30, 20));
        // The MMS date is in seconds, not milliseconds; its two parts are the picture and the
        // caption "Look".
        insert("content://mms", "_id", 7, "thread_id", 1, "date", (t + 1400000) / 1000, "read", 1, "msg_box", 1);
        insert("content://mms/part", "mid", 7, "ct", "image/png", "_data", picture.getPath());
        insert("content://mms/part", "mid", 7, "ct", "text/plain", "text", "Look");
        // Six messages: five SMS and the MMS.
        Conversation alice = watchHas("Alice's messages", "SMS", c -> c.messages.size() == 6);

        // Opened before the phone answers: One and Two merge (10 min apart), Three doesn't (1 ms
        // more); Mine; the picture; Four? unread; me.
        CountDownLatch link = holdLink();
        controller = open(alice);
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertEquals(List.of("Alice Smith", "Alice Smith", "", "Alice Smith", "Alice Smith*", ""), headers(root));
        // The unread header scrolls into view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The fifth header, the unread Four?, sits at the top of the scroll view after 100 ms.
        assertEquals(find(root, FormCustomView.class).get(4).getTop(), find(root, ScrollView.class).get(0).getScrollY());

        // The phone marks it read; the picture and its caption arrive.
        link.countDown();
        watchHas("Alice read", "SMS", c -> c.messages.stream().allMatch(m -> m.read));
        // Intrinsic width 30 identifies the 30 by 20 picture written above.
        waitFor("the picture", () -> find(root, ImageView.class).stream()
                .anyMatch(v -> v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() == 30));
        assertTrue(texts(root).containsAll(List.of("One", "Two", "Three", "Mine", "Look", "Four?", "Yes", "No", SIGNATURE.trim())));
        assertEquals(24f, text(root, "One").getTextSize(), 0.01);

        // A choice fills the editor; Send sends it with the signature.
        text(root, "No").performClick();
        tap(root, "Send");
        // sentSms gives the address, a colon and the body; the body ends with the signature.
        assertEquals(ALICE + ": No" + SIGNATURE, sentSms());
        waitFor("sent", () -> find(root, FormEditText.class).get(0).getText().isEmpty());

        tap(root, "Call");
        assertEquals("tel:" + ALICE, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(root, "Send picture");
        assertEquals("image/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        tap(root, "Reply on phone");
        assertEquals("Opened on phone", ShadowToast.getTextOfLatestToast());

        // Long press, delete: the shop while unpaid, else the message goes.
        text(root, "Three").performLongClick();
        IntentForResult remove = shadowOf(activity).getNextStartedActivityForResult();
        Activity actions = Robolectric.buildActivity(MessageActionsActivity.class, remove.intent).setup().get();
        View actionsRoot = actions.getWindow().getDecorView();
        assertTrue(texts(actionsRoot).contains("Three"));
        tap(actionsRoot, "Delete");
        // Unpaid, Delete shows a dialog and the actions stay open; owning full_version lets the
        // same tap delete and return RESULT_OK.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(actions.isFinishing());
        TestSupport.own("full_version");
        tap(actionsRoot, "Delete");
        assertEquals(Activity.RESULT_OK, shadowOf(actions).getResultCode());
        shadowOf(activity).receiveResult(remove.intent, Activity.RESULT_OK, shadowOf(actions).getResultIntent());
        assertFalse(texts(root).contains("Three"));
        watchHas("Three deleted", "SMS", c -> c.messages.size() == 5);

        // A message that the phone drops while its actions are open is already gone when they end.
        text(root, "Two").performLongClick();
        IntentForResult two = shadowOf(activity).getNextStartedActivityForResult();
        actions = Robolectric.buildActivity(MessageActionsActivity.class, two.intent).setup().get();
        tap(actions.getWindow().getDecorView(), "Delete");
        // The phone drops Two while its actions are open; the late RESULT_OK for it must leave the
        // rest, such as Four?, in place.
        app().getContentResolver().delete(Uri.parse("content://sms"), "body=?", new String[]{"Two"});
        watchHas("Two dropped", "SMS", c -> c.messages.size() == 4);
        waitFor("Two gone", () -> !texts(root).contains("Two"));
        shadowOf(activity).receiveResult(two.intent, Activity.RESULT_OK, shadowOf(actions).getResultIntent());
        assertTrue(texts(root).contains("Four?"));

        // Delete all: the other party's header with the address stays; the phone drops the SMS and the MMS.
        link = holdLink();
        tap(root, "Delete all messages");
        // Before the phone answers, only the other party's header and the empty one remain, with
        // the address shown.
        assertEquals(List.of("Alice Smith", ""), headers(root));
        assertTrue(texts(root).contains(ALICE));
        link.countDown();
        watchHas("all deleted", "SMS", c -> c.messages.isEmpty());
    }
}
