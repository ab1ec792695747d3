/*
 * Walks the watch's conversation screen through its editor modes and per-conversation vibration,
 * using an SMS conversation for reply, picture and share, and a WhatsApp one for the rest. The
 * first test starts ConversationActivity from a card's reply action carrying a spoken result. It
 * then swaps the editor for a picked picture, sends it as MMS and completes the send by firing its
 * sent intent, then feeds new intents carrying shared text and a shared picture. The second test
 * posts notifications through the listener and reads the vibrator shadow's last pattern,
 * restarting MessagesApi to reach a conversation that cannot reply.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.AppNotificationsTest.*;
import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static com.jalnetra.wearmessages.WatchPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.telephony.SmsManager;
import android.view.View;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.views.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The conversation's reply, picture and share modes, can't-reply label and video row; the cards' vibration per conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationModesTest {

    /** True when the picture replaces the editor. */
    private static boolean picture(View root) {
        // Checks the first image view and first edit view only; get(0) throws if the screen has
        // neither.
        return find(root, FormImageView.class).get(0).isShown() && !find(root, FormEditText.class).get(0).isShown();
    }

    @Test
    public void replyPictureAndShareModes() throws Exception {
        start();
        sms(ALICE, "Lunch?", NOW, false, false);
        MessagesApi.Conversation alice = watchHas("Alice", "SMS", c -> true);
        // The card's reply, spoken "Sure", opens the conversation with it in the editor.
        var notifications = shadowOf(app().getSystemService(NotificationManager.class));
        waitFor("the card", () -> notifications.size() == 1);
        // The saved Intent behind the card's first wearable action, the reply.
        Intent reply = shadowOf(new WearableExtender(notifications.getAllNotifications().get(0)).getActions().get(0).getActionIntent()).getSavedIntent();
        Bundle spoken = new Bundle();
        spoken.putCharSequence(Intent.EXTRA_TEXT, "Sure");
        // Attaches "Sure" under EXTRA_TEXT the way a RemoteInput result arrives, so the activity
        // reads it as the spoken reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Intent.EXTRA_TEXT).build()}, reply, spoken);
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, reply).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertEquals("Sure", find(root, FormEditText.class).get(0).getText());

        // A picture picked on the watch shows in place of the editor; Send sends it as MMS.
        File file = new File(app().getFilesDir(), "picture.png");
        // A 30 by 20 PNG in app storage; its path goes into a MediaStore row below.
        Files.write(file.toPath(), png(30, 20));
        action(root, "Send picture").click();
        // Picking takes two hops: the conversation starts WearIntents.PickActivity for a result,
        // which starts its own activity for a result. The test answers that with a MediaStore uri
        // for the file and passes the picker's result back to the conversation.
        var pick = shadowOf(activity).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(WearIntents.PickActivity.class, pick.intent).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath())));
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(picture(root));
        action(root, "Send").click();
        var sms = shadowOf(SmsManager.getDefault());
        waitFor("the MMS", () -> sms.getLastSentMultimediaMessageParams() != null);
        // Firing the MMS sent intent with RESULT_OK and a one-byte EXTRA_MMS_DATA completes the
        // send, after which the editor returns.
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(app(), Activity.RESULT_OK,
                new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, new byte[]{1}));
        waitFor("sent", () -> !picture(root) && find(root, FormEditText.class).get(0).isShown());

        // A text shared to the open conversation fills the editor.
        controller.newIntent(ConversationActivity.getStartIntent(app(), alice, false, "look", null, null, false));
        waitFor("the shared text", () -> "look".equals(find(root, FormEditText.class).get(0).getText()));

        // A picture shared to the open conversation takes the editor's place too.
        controller.newIntent(ConversationActivity.getStartIntent(app(), alice, false, "look", Uri.fromFile(file), png(4, 4), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picture(root));
        controller.destroy();
    }

    @Test
    public void appConversationCantReplyShowsVideoAndVibrates() throws Exception {
        var vibrator = shadowOf(app().getSystemService(Vibrator.class));
        // Edits are committed synchronously, so each following notification already sees them.
        SharedPreferences.Editor prefs = DefaultSharedPreferences.get(app()).edit();
        var monitor = whatsApp();
        var seen = watch(WAID);
        // A muted sender's card stays still; else the conversation's own pattern plays.
        monitor.onNotificationPosted(post("Anna", "hi", 1000));
        waitFor("Anna's card and photo", () -> card("Anna") != null && MessagesApi.getInstance().getPhoto(find(seen, "Anna")) != null);
        // No pattern has played yet.
        assertNull(vibrator.getPattern());
        String patternKey = Settings.vibrateConversationCardPatternKey(app(), find(seen, "Anna"));
        // The comma list is read as the pattern {0, 100, 50, 100}, as the next wait checks.
        prefs.putString(patternKey, "0,100,50,100").commit();
        // The notification carries its own vibration {0, 1}; the card plays the conversation's
        // pattern instead.
        monitor.onNotificationPosted(sbn(WA, message("Anna", "\uD83C\uDFA5 Video", 2000, action(WA, "Reply")).setVibrate(new long[]{0, 1}).build()));
        waitFor("the card's vibration", () -> Arrays.equals(new long[]{0, 100, 50, 100}, vibrator.getPattern()));

        // After a restart Anna has no reply action: a label says so; the video row opens the videos.
        MessagesApi.init(app());
        var again = watch(WAID);
        // After the restart Anna's conversation comes back with canReply false.
        waitFor("Anna again", () -> find(again, "Anna") != null && !find(again, "Anna").canReply);
        ActivityController<ConversationActivity> controller = open(find(again, "Anna"));
        View root = controller.get().getWindow().getDecorView();
        String label = app().getString(R.string.can_not_reply);
        assertTrue(texts(root).contains(label));
        ((View) text(root, app().getString(R.string.video_received)).getParent()).performClick();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(controller.get()).getNextStartedActivity().getData());

        // New messages in the open conversation vibrate only with conversation_vibrate; the reply action is back.
        prefs.putString(patternKey, "0,300").putBoolean("conversation_vibrate", false).commit();
        // This message also brings back the reply action, so the can't-reply label disappears.
        monitor.onNotificationPosted(post("Anna", "again", 3000));
        waitFor("again", () -> texts(root).contains("again") && !texts(root).contains(label));
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
        prefs.putBoolean("conversation_vibrate", true).commit();
        // With conversation_vibrate on, the open conversation plays its own pattern {0, 300}.
        monitor.onNotificationPosted(post("Anna", "more", 4000));
        waitFor("the conversation's vibration", () -> Arrays.equals(new long[]{0, 300}, vibrator.getPattern()));
        controller.destroy();
    }
}
