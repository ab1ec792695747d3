/*
 * Shows one messaging conversation on the watch as a scrolling form, with a reply editor and an
 * action drawer, and keeps it in step with data from the phone. Each start or new intent goes
 * through onNewConversation, which reads the conversation and any shared file, shared text or
 * voice reply from the extras, builds the two avatars, marks the conversation read and asks the
 * phone for fresh conversation data. Each answer passes through updateMessages, which may vibrate
 * for newly arrived unread messages and then calls refresh. refresh rebuilds the whole view tree
 * and drawer from the conversation field. Sending, deleting and picking a picture change the same
 * fields and call refresh again, and results from the picker and the message actions screen come
 * back through onActivityResult.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.util.BitmapHelper;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem.OnActionListener;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem.OnPhoneActionListener;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormCustomView;
import com.jalnetra.wearlibrary.wear.views.FormEditText;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormSeparator;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;
import com.jalnetra.wearmessages.MessagesApi.ConversationMultimediaMessage;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

import java.util.ArrayList;
import java.util.Random;

@ClassMetadata(clazz=-1888425583233572565L,container=-1888425583233572565L,user=true)
public class ConversationActivity extends WearActivityBase {
    
    /**
     * Key under which the Conversation object travels in the start intent; it is written and read
     * through IntentHelper, not as a plain extra.
     */
    @FieldMetadata(field=-6190237449511967040L)
    private static final String EXTRA_CONVERSATION = "EXTRA_CONVERSATION";

    
    /**
     * Key for reading the ConversationMessage back from the message actions result through
     * IntentHelper.
     */
    @FieldMetadata(field=-1786232620734029368L)
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    
    /**
     * Boolean extra; when true the editor is prefilled with the voice reply text and is opened
     * even when there are unread messages.
     */
    @FieldMetadata(field=1122939719622766737L)
    private static final String EXTRA_REPLY = "EXTRA_REPLY";

    
    /**
     * Request code for the message actions screen; onActivityResult tells results apart by request
     * code, so it must differ from REQUEST_PICTURE.
     */
    @FieldMetadata(field=-6313487112618857952L)
    private static final int REQUEST_MESSAGE_ACTION = 9875;

    
    /**
     * Request code for the picture picker, matched in onActivityResult.
     */
    @FieldMetadata(field=331665522681479508L)
    private static final int REQUEST_PICTURE = 4344;

    
    /**
     * Static, so one value is shared by every instance in the process. It is set to the id of each
     * newly shown conversation, cleared to null in onDestroy, and read by isOpen.
     */
    @FieldMetadata(field=-4226877373453244632L)
    private static String openConversationId;

    
    /**
     * Conversation that refresh draws. It is replaced by each phone update and changed in place
     * when messages are deleted.
     */
    @FieldMetadata(field=5111580726597966615L)
    private Conversation conversation;

    
    /**
     * True from onNewConversation until the first updateMessages has run refresh. It decides
     * whether that refresh animates, whether a conversation missing from the phone data is still
     * shown, and whether editor text is carried over.
     */
    @FieldMetadata(field=822849435109319301L)
    private boolean isFirstRefresh;

    
    /**
     * Created once in onCreate; refresh clears and refills it on every rebuild.
     */
    @FieldMetadata(field=-2431496776009550400L)
    private FormActivityLayout layout;

    
    /**
     * Round avatar for my side, made once per new conversation and reused by every header built
     * for my messages and for the editor.
     */
    @FieldMetadata(field=-1899395976643940340L)
    private Bitmap myPhoto;

    
    /**
     * Round avatar for the other side, made once per new conversation and reused by every header
     * of their messages.
     */
    @FieldMetadata(field=3685091477920309080L)
    private Bitmap otherPhoto;

    
    /**
     * Cleared after a successful send, so later rebuilds no longer put replyText into the editor.
     */
    @FieldMetadata(field=-2584806926339099908L)
    private boolean reply;

    
    /**
     * Text of the voice reply taken from the RemoteInput results, or an empty string when there is
     * none.
     */
    @FieldMetadata(field=3454717083834310687L)
    private String replyText;

    
    /**
     * Replaced with a new editor on each refresh; the field always points at the editor of the
     * latest rebuild, which the drawer callbacks read.
     */
    @FieldMetadata(field=-2457535184276689983L)
    private FormEditText sendEditText;

    
    /**
     * Shows the thumbnail of the file to send in place of the editor; also replaced on each
     * refresh.
     */
    @FieldMetadata(field=2700687984465345411L)
    private FormImageView sendPictureView;

    
    /**
     * Thumbnail bytes of the file to send; when non-null, refreshSendPictureAndEditText shows the
     * picture and hides the editor.
     */
    @FieldMetadata(field=7196575558141131597L)
    private byte[] shareFileThumbnail;

    
    /**
     * Uri of the file to send; when non-null the send action sends a multimedia message and
     * ignores the editor text.
     */
    @FieldMetadata(field=-418097858431137399L)
    private Uri shareFileUri;

    /**
     * True when the uri came under the phone-file key instead of EXTRA_STREAM; it picks which
     * argument of sendMultimediaMessage gets the uri. It is also true when no file was given at
     * all.
     */
    private boolean isPhoneFile;

    
    /**
     * Text to prefill the editor when not replying. A shared file replaces it with the clip
     * marker, and a successful send sets it to null. While it is non-null, refresh does not look
     * for the first unread message.
     */
    @FieldMetadata(field=1034297213825500608L)
    private String shareText;
        
    @MethodMetadata(method=2194841973620983181L)
    public ConversationActivity() {
    }
    
    @MethodMetadata(method=745304147774712501L)
    public static boolean isOpen(final String convId) {
        // convId must not be null, since equals is called on it. While no conversation is open
        // openConversationId is null, so the result is false for every id.
        return convId.equals(openConversationId);
    }
    
    @MethodMetadata(method=-2499630299084215695L)
    public static Intent getStartIntent(final Context context,
                                        final Conversation conversation,
                                        final boolean reply,
                                        final String text,
                                        final Uri uri,
                                        final byte[] uriThumbnail,
                                        final boolean isPhoneFile) {

        // Bundles everything onNewConversation reads back: reply flag, text, file uri, thumbnail
        // and the conversation itself.
        final Intent intent = new Intent(context, ConversationActivity.class);

        intent.putExtra(EXTRA_REPLY, reply);

        intent.putExtra(Intent.EXTRA_TEXT, text);

        // The uri goes under one of two keys. onNewConversation reads EXTRA_STREAM first and
        // otherwise the phone-file key, and derives isPhoneFile from which key is present.
        if (!isPhoneFile) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            intent.putExtra("EXTRA_PHONE_FILE_URI", uri);
        }

        // The thumbnail may be null; then the editor, not a picture, is shown for sending.
        intent.putExtra("EXTRA_FILE_THUMBNAIL", uriThumbnail);
        
        IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
        
        return intent;
    }
    
    @MethodMetadata(method=-1756111738533163560L)
    public static PendingIntent getStartPendingIntent(final Context context,
                                                      final Conversation conversation,
                                                      final boolean reply) {
        // A random request code keeps each PendingIntent distinct. Android matches PendingIntents
        // by intent and request code but not by extras, so one fixed code would hand back an
        // earlier PendingIntent that carries another conversation. The flags are 0 and no text,
        // file or thumbnail is passed.
        return PendingIntent.getActivity(context, new Random().nextInt(),
                ConversationActivity.getStartIntent(context,
                                                    conversation,
                                                    reply,
                                                    null /* the text */,
                                                    null /* the uri */,
                                                    null /* thumbnail */,
                                                    false/* isPhoneFile */),
                                                    0);
    }
    
    @MethodMetadata(method=6695886053108252545L)
    public static void show(final Activity activity,
                            final Conversation conversation,
                            final boolean reply,
                            final String text,
                            final Uri uri,
                            final byte[] thumbnail) {

        // isPhoneFile is taken from whether the calling activity was itself started with a
        // phone-file uri, so a file passed on from such an activity keeps its kind.
        activity.startActivity(ConversationActivity.getStartIntent(activity,
                conversation, reply, text, uri, thumbnail,
                activity.getIntent().hasExtra("EXTRA_PHONE_FILE_URI")));
    }
    
    @Override
    @MethodMetadata(method=-745491335591709996L)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        layout = new FormActivityLayout(this);
    
        setContentView(layout);
    
        // The layout must exist before this call, because the query callback ends in refresh,
        // which fills the layout.
        onNewConversation(getIntent());
    
        InstallStatus.showToast(this);
    }
    
    @Override
    @MethodMetadata(method=453669809274482680L)
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A new intent reuses this instance; onNewConversation resets the conversation, share and
        // reply state, avatars and isFirstRefresh for it.
        onNewConversation(intent);
    }
    
    @Override
    @MethodMetadata(method=3745868272681936128L)
    protected void onDestroy() {
        super.onDestroy();
    
        // Once this screen is gone, isOpen returns false for every id.
        openConversationId = null;
    }
    
    @MethodMetadata(method=1855999207857830409L)
    private void onNewConversation(Intent intent) {
        Analytics.logEvent(this, "Messages", "View Conversation");
        Analytics.logPageView(this, "Messages", "Show conversation");

        // The conversation extra must be present, since its id is read on the next line.
        conversation = (Conversation) IntentHelper.getObject(intent,
                EXTRA_CONVERSATION);

        openConversationId = conversation.id;

        // Check if it comes from share
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            // When both keys are set, EXTRA_STREAM wins; otherwise the phone-file key is used,
            // which may also be absent and leave shareFileUri null.
            shareFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else {
            shareFileUri = intent
                    .getParcelableExtra("EXTRA_PHONE_FILE_URI");
        }
        // True whenever EXTRA_STREAM is absent, including when neither key is set.
        isPhoneFile = intent.getParcelableExtra(Intent.EXTRA_STREAM) == null;

        shareFileThumbnail = intent
                .getByteArrayExtra("EXTRA_FILE_THUMBNAIL");

        // Check if it comes from reply
        reply = intent.getBooleanExtra(EXTRA_REPLY, false);
        // RemoteInput results hold the reply under EXTRA_TEXT. When there are no results or no
        // text, replyText falls back to an empty string so refresh can always put it in the
        // editor.
        if (RemoteInput.getResultsFromIntent(intent) != null &&
            RemoteInput.getResultsFromIntent(intent).getCharSequence(Intent.EXTRA_TEXT) != null) {
            
            replyText = RemoteInput.getResultsFromIntent(intent)
                                   .getCharSequence(Intent.EXTRA_TEXT)
                                   .toString();
        }
        else {
            replyText = "";
        }

        // Plain shared text from EXTRA_TEXT; it stays null when the extra is absent.
        shareText = (intent == null) ? null : intent
                .getStringExtra(Intent.EXTRA_TEXT);

        if (shareFileUri != null) {
            // A file overrides any shared text with the clip marker, so the editor shows the
            // marker and refresh skips the unread search.
            shareText = "\uD83D\uDCCE"; // clip
        }

        // createRoundBitmap returns null for missing or empty photo data; then a generated contact
        // image built from the account name in the primary dark colour is used.
        Bitmap photo = createRoundBitmap(
                MessagesApi.getInstance().getMyPhoto(conversation.account));
        if (photo != null) {
            myPhoto = photo;
        }
        else {
            myPhoto = BitmapHelper.createContactImage(this,
                    getResources().getColor(R.color.colorPrimaryDark),
                    conversation.account.name);
        }

        // The same fallback for the other side, built from the conversation name.
        photo = createRoundBitmap(
                MessagesApi.getInstance().getPhoto(conversation));

        if (photo != null) {
            otherPhoto = photo;
        }
        else {
            otherPhoto = BitmapHelper.createContactImage(this,
                    getResources().getColor(R.color.colorPrimaryDark),
                    conversation.name);
        }

        // Remove phone notification
        MessageNotifications.remove(this, conversation.id);
        // The local notification is removed first, then the phone is asked to remove its own.
        MessagesApi.getInstance().removePhoneNotifications(conversation);

        // Mark as read
        MessagesApi.getInstance().markAsRead(conversation);

        // Set before the query, so the first answer from the phone is handled as the first
        // refresh.
        isFirstRefresh = true;

        // Show the view and load content
        MessagesApi.getInstance().queryConversations(conversation.account.id, new PhoneDataCallback<ArrayList<Conversation>>() {

            @Override
            @MethodMetadata(method=847283004112298499L)
            public Context getContext() {
                return ConversationActivity.this;
            }

            @Override
            @MethodMetadata(method=4719084732135731664L)
            public void onDataReceived(ArrayList<Conversation> data) {

                // Only the entry with the same id is used; the other conversations of the account
                // in the answer are ignored.
                for (Conversation receivedConversation : data) {

                    if (conversation.id.equals(receivedConversation.id)) {
                        updateMessages(receivedConversation);
                        return;
                    }
                }
                // A conversation the phone doesn't have yet, such as a typed number, shows as it
                // came, with its editor.
                if (isFirstRefresh) {
                    // On later answers a missing conversation is ignored and the current view
                    // stays. When the first answer lacks it, updateMessages compares the intent's
                    // conversation with itself, so there is no vibration.
                    updateMessages(conversation);
                }
            }
        });
    }
    
    @MethodMetadata(method=107522623819987080L)
    private void updateMessages(Conversation receivedConversation) {
        // Check if something has changed
        boolean vibrate = hasNewMessages(conversation, receivedConversation);

        // Assigned only after hasNewMessages has compared the old conversation with the new one.
        conversation = receivedConversation;

        // Vibration and sound play only when a new unread message arrived and the setting allows
        // it; pattern, sound and volume are looked up for this conversation.
        if (vibrate && Settings.vibrateInConversation(this)) {
            VibrationAndSound.playPattern(this,
                    Settings.vibratePattern(this, conversation),
                    Settings.vibrateInTheaterMode(this));
            VibrationAndSound.playNotificationSound(this,
                Settings.soundResource(this, conversation),
                Settings.soundVolume(this, conversation));
        }

        // Mark as read
        MessagesApi.getInstance().markAsRead(conversation);

        // refresh() builds a new sendEditText, so text typed before an update would be lost. It is
        // read here and written back after the rebuild. What the user typed, or cleared, wins over
        // the reply or share text that refresh() puts in. On the first refresh after opening, the
        // reply or share text stays.
        String editText = sendEditText != null && !isFirstRefresh ? sendEditText.getText() : null;

        // Only the first refresh after opening animates the first unread header or the editor.
        refresh(isFirstRefresh);

        isFirstRefresh = false;

        // Example: the user typed "on my way" and an update arrives. editText holds "on my way",
        // refresh puts replyText into the new editor, and this line restores "on my way". On the
        // first refresh editText is null, so the reply or share text stays.
        if (sendEditText != null && editText != null) {
            sendEditText.setText(editText);
        }
    }
    
    /**
     * Check if the current conversation has an unread message that the previous one didn't have
     */
    @MethodMetadata(method=-89975759883438583L)
    private boolean hasNewMessages(Conversation previousConversation,
                                   Conversation currentConversation) {
        
        // Each unread message of the current list is looked up by id in the previous list; the
        // first one not found returns true. Example: previous ids a, b and current a, b, c with c
        // unread gives true; with c read, or with only b unread, it gives false. An empty current
        // list gives false. The cost grows with the product of the two list sizes.
        for (ConversationMessage currentMessage : currentConversation.messages) {
            if (currentMessage.read) {
                continue;
            }
            
            boolean found = false;

            for (ConversationMessage previousMessage : previousConversation.messages) {
                if (previousMessage.id.equals(currentMessage.id)) {
                    found = true;
                    break;
                }
            }

            if (found == false) {
                return true;
            }
        }

        return false;
    }
    
    @MethodMetadata(method=664543526706461285L)
    private void refresh(boolean animate) {
        // Search for unread messages and include a specific view there

        ConversationMessage firstUnreadMessage = null;
        // The first unread message marks where the animated header appears; when there is none,
        // the editor is opened instead.
        if (shareText == null) {
            for (ConversationMessage message : conversation.messages) {
                if (message.read == false) {
                    firstUnreadMessage = message;
                    break;
                }
            }
        }

        // If every message is mine, or there are none, no header for the other side would be
        // drawn, so a contact header with their name and address goes at the top.
        boolean hasOtherVisible = false;
        for (ConversationMessage message : conversation.messages) {
            if (!message.fromMe) {
                hasOtherVisible = true;
                break;
            }
        }

        // The whole tree and drawer are rebuilt. Anything held only in the old views, such as
        // editor text, is lost unless restored, as updateMessages does.
        layout.clearViews();
        layout.getDrawer().clearActions();

        if (!hasOtherVisible) {
            FormCustomView view = createHeader(conversation, false);
            layout.appendView(view);
        }

        for (int i = 0 ; i < conversation.messages.size() ; i++) {
            ConversationMessage message = conversation.messages.get(i);

            // Messages from the other side keep no background; mine use the theme panel colour.
            // Their separators take the same colour, so a run of my messages forms one panel.
            int backgroundColor = 0; // No background color

            if (message.fromMe) {
                // Other background color
                backgroundColor = AndroidHelper.getThemeColor(this, R.attr.app_theme_panel);
            }

            // A 10-high empty separator goes between consecutive messages, before any header.
            if (i != 0) {
                // Separate last_message from this one
                FormSeparator separator = new FormSeparator(this);
                separator.setFormBackgroundColor(backgroundColor);
                layout.appendView(separator);
                separator.setEmpty(10);
            }

            // A header and bubble separator open a new group for the first message and wherever
            // mergeMessages refuses, which happens when the sender changes or more than 10 minutes
            // pass.
            if (i == 0 || !mergeMessages(conversation.messages.get(i - 1), message)) {

                //// The last message can't be merged with this one. Show header ////
                {
                    final FormCustomView view = createHeader(conversation,
                            message);
                    view.setFormBackgroundColor(backgroundColor);

                    // Only the header of the first unread message is revealed with animation, and
                    // only when not replying and when this refresh animates.
                    boolean show = message == firstUnreadMessage && reply == false && animate;
                    layout.appendView(view,show);

                    if(show){
                        view.show();
                    }
                }

                //// Another separator for the bubble ////
                {
                    final FormSeparator separator = new FormSeparator(this);
                    separator.setFormBackgroundColor(backgroundColor);
                    // Bubble pointer 22 high; the second argument is true for messages from the
                    // other side.
                    separator.setBubble(22, !message.fromMe);
                    layout.appendView(separator);
                }
            }

            //// Append the text message ////
            final FormTextView view = new FormTextView(this);

            view.setFormBackgroundColor(backgroundColor);

            // Text holding the "$$mms$$" marker is shown as an image; the text view stays hidden
            // until queryImage finds a non-empty caption.
            if (message.message.contains("$$mms$$")) {
                // Add a placeholder
                final FormImageView imageView = new FormImageView(this);
                imageView.setFormBackgroundColor(backgroundColor);
                imageView.setImage(R.drawable.image_placeholder, 200);

                // Target size in pixels is 200 dp times the display density; for example a density
                // of 2.0 gives 400 px, used for both width and height.
                final int targetSize = (int) (200
                        * getResources().getDisplayMetrics().density);

                queryImage(message, targetSize, imageView, view);

                view.setVisibility(View.GONE); // hide text

                // Force querying the image if it is not available
                Handler handler = new Handler();
                // A second query 5000 ms later covers an image that was not yet available on the
                // first try. The Handler is bound to the looper of the thread running refresh.
                handler.postDelayed(new Runnable() {

                    @Override
                    @MethodMetadata(method=2085204499622382880L)
                    public void run() {
                        queryImage(message, targetSize, imageView, view);
                    }
                }, 5000);

                layout.appendView(imageView);
            }
            else if (message.message.contains("$$video$$")) {
                // Append the video
                FormTextView textView = new FormTextView(this);
                // Tapping the video line opens the videos app; the regular text view for the
                // message is still appended after it.
                textView.setText(getString(R.string.video_received));
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @MethodMetadata(method=41137775205710792L)
                    public void onClick(View v) {
                        WearIntents.openVideos(ConversationActivity.this);
                    }
                });

                layout.appendView(textView);
            }

            view.setHyperText(MessageToString.getHyperText(this, message), new FormTextView.LinkHandler() {

                @Override
                @MethodMetadata(method=2130447699474692627L)
                public boolean onInterceptLink(String uri) {
                    return false;
                }
            });

            // "big" gives size 20 and "huge" gives 24; any other value leaves the default size.
            if (Settings.getConversationTextSize(this).equals("big")) {
                view.setTextSize(20);
            }
            else if (Settings.getConversationTextSize(this).equals("huge")) {
                view.setTextSize(24);
            }

            layout.appendView(view);

            // The long press opens the actions screen for this message; its result comes back in
            // onActivityResult under REQUEST_MESSAGE_ACTION.
            view.setHyperTextOnLongClickListener(new View.OnLongClickListener() {

                @Override
                @MethodMetadata(method=-2469503542653255845L)
                public boolean onLongClick(View v) {
                    MessageActionsActivity.showMessageActivity(ConversationActivity.this,
                            REQUEST_MESSAGE_ACTION, message);
                    return true;
                }
            });

            // Trailing separator after each message in that message's background colour.
            FormSeparator separator = new FormSeparator(this);
            separator.setFormBackgroundColor(backgroundColor);
            layout.appendView(separator);
            separator.setEmpty(10);
        }

        // Show the header for sending message
        if (conversation.messages.size() == 0 ||
            !conversation.messages.get(conversation.messages.size() - 1).fromMe) {

            //// Add separator ////
            FormSeparator separator = new FormSeparator(this);
            // My header is added above the editor only when the conversation is empty or the last
            // message came from the other side; otherwise the group of my last message already
            // heads the editor. It animates only when shareText is set.
            separator.setEmpty(10);
            layout.appendView(separator);

            //// Show header of myself ////
            FormCustomView view = createHeader(conversation, true);
            layout.appendView(view,shareText != null);

            //// Another separator for the bubble ////
            separator = new FormSeparator(this);
            separator.setBubble(22, false);
            layout.appendView(separator);
        }

        // Edit text
        sendEditText = new FormEditText(this);

        // Send picture
        sendPictureView = new FormImageView(this);

        // True only when there are messages and the last one is from the other side; it picks the
        // reply hint and the reply-on-phone label.
        final boolean userMustReply = conversation.messages.size() > 0 && !conversation.messages.get(conversation.messages.size() - 1).fromMe;
        final String signature = SignatureHelper.getSignature(this);

        // The picture view sits above the editor; refreshSendPictureAndEditText at the end decides
        // which of the two is visible.
        layout.appendView(sendPictureView);

        sendEditText.setHint(userMustReply ?
            getString(R.string.reply_message, conversation.account.type):
            getString(R.string.write_message, conversation.account.type));

        sendEditText.setChoices(Settings.getTextChoices(this));

        // Reply text takes precedence over share text. onSuccess clears both, so later rebuilds
        // leave the editor empty.
        if (reply) {
            sendEditText.setText(replyText);
        }
        else if (shareText != null) {
            sendEditText.setText(shareText);
        }

        layout.appendView(sendEditText);

        // On an animated refresh the editor is opened when replying or when there is no unread
        // message; otherwise the unread header was animated instead.
        if (reply || firstUnreadMessage == null) {
            if (animate) {
                sendEditText.show();
            }
        }

        // The signature line appears only when replying is allowed and the signature is non-empty;
        // tapping it opens the account settings on the phone.
        if (conversation.canReply && signature.length() != 0) {
            // Add the signature
            FormTextView signatureTextView = new FormTextView(this);
            layout.appendView(signatureTextView);
            signatureTextView.setLabel(signature);
            signatureTextView.setOnActionListener(new FormTextView.OnActionListener() {

                @Override
                @MethodMetadata(method=2703852830023881501L)
                public void onClick() {
                    SignatureHelper.showAccountSettingsOnPhone(ConversationActivity.this);
                }
            });
        }

        if (conversation.canReply == false) {
            FormTextView view = new FormTextView(this);
            layout.appendView(view);

            // Message explaining that the user won't be able to reply
            view.setLabel(getString(R.string.can_not_reply));
        }

        //// Drawer ////
        final ActivityActionDrawerItem sendButton = layout.getDrawer().addAction();

        // The send slot is always added first, disabled when replying is not allowed.
        if (conversation.canReply) {
            // Append the send action
            sendButton.setPhoneAction(R.drawable.action_send, R.string.send,
                    R.string.sending, new OnPhoneActionListener() {

                        @Override
                        @MethodMetadata(method=2553556274952260868L)
                        public boolean onInterceptDelay() {

                            // With no text and no file, the editor is opened for typing instead of
                            // sending. A file alone is enough to send with an empty editor.
                            if (sendEditText.getText().length() == 0
                                    && shareFileUri == null) {
                                sendEditText.click();
                                return true; // Show it for typing the message
                            }

                            return false;
                        }

                        @Override
                        @MethodMetadata(method=115266659317003425L)
                        public void onExecute(PhoneActionCallback callback) {
                            // With a file pending, the editor text is not sent and no signature is
                            // added.
                            if (shareFileUri != null) {
                                Analytics.logEvent(ConversationActivity.this,
                                        "Messages",
                                        "Send Multimedia Message "
                                                + conversation.account.type);

                                // The choice of parameter depends on the extra that the file came
                                // in. A stream uri goes in the third argument and a phone-file uri
                                // in the second.
                                if (!isPhoneFile) {
                                    MessagesApi.getInstance().sendMultimediaMessage(
                                            conversation, null, shareFileUri,
                                            callback);
                                }
                                else {
                                    MessagesApi.getInstance().sendMultimediaMessage(
                                            conversation, shareFileUri, null,
                                            callback);
                                }
                            }
                            else {
                                Analytics.logEvent(ConversationActivity.this,
                                        "Messages",
                                        "Send Message "
                                                + conversation.account.type);

                                // The signature is joined with one space; for example "ok" and
                                // "sent from watch" give "ok sent from watch".
                                String textToSend = sendEditText.getText();

                                // Add signature
                                if (signature.length() > 0) {
                                    textToSend = textToSend + " "
                                            + signature;
                                }

                                MessagesApi.getInstance()
                                        .sendMessage(conversation,
                                                textToSend,
                                                callback);
                            }
                        }

                        @Override
                        @MethodMetadata(method=1624067382299694600L)
                        public void onSuccess() {
                            // After a successful send, reply and share state are cleared, so
                            // refresh(false) builds an empty editor with no picture and without
                            // animation.
                            reply = false;
                            shareText = null;
                            shareFileUri = null;
                            shareFileThumbnail = null;
                            sendEditText.setText("");
                            refresh(false);
                            
                            RateNotification.mayShowRateNotification(ConversationActivity.this, "messagesent");
                        }

                        // Timeout and failure change nothing, so the typed text and the pending
                        // file stay for another try.
                        @Override
                        @MethodMetadata(method=1566044762137553960L)
                        public void onTimeout() {
                        }

                        @Override
                        @MethodMetadata(method=152944839993428815L)
                        public void onFail(String errorMessage) {
                        }
                    });

            // The keyboard send action clicks the send button, so the same intercept and execute
            // path runs.
            sendEditText.setAction(EditorInfo.IME_ACTION_SEND,
                    new Runnable() {

                        @Override
                        @MethodMetadata(method=-1269905427731257725L)
                        public void run() {
                            sendButton.click(); // send action
                        }
                    }
                    );
        }
        else {
            sendButton.setDisabledAction(R.drawable.action_send, R.string.send);
        }

        final ActivityActionDrawerItem callButton = layout.getDrawer().addAction();

        // Calling is offered only for the account with id "SMS" and dials conversation.address;
        // other accounts get a disabled call slot.
        if (conversation.account.id.equals("SMS")) {

            // Call button
            callButton.setAction(R.drawable.action_call, R.string.call_sender_action, new OnActionListener() {

                @Override
                @MethodMetadata(method=4367018205355669967L)
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                @MethodMetadata(method=2771509896194055604L)
                public void onClick() {
                    CallSenderHelper.initiateCall(ConversationActivity.this, conversation.address);
                }
            });
        }
        else {
            callButton.setDisabledAction(R.drawable.action_call, R.string.call_sender_action);
        }

        // The attachment slot is added only when canSendPicture allows it; when it is added but
        // replying is not allowed, it is disabled.
        if (MessagesApi.canSendPicture(conversation)) {
            // Attachment
            final ActivityActionDrawerItem attachmentButton = layout.getDrawer().addAction();

            if (conversation.canReply) {
                attachmentButton.setAction(R.drawable.action_attachment, R.string.send_picture,
                    new OnActionListener() {

                        @Override
                        @MethodMetadata(method=6094080713944578656L)
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        @MethodMetadata(method=-1002597722155326081L)
                        public void onClick() {
                            // The picker's result arrives in onActivityResult under
                            // REQUEST_PICTURE.
                            WearIntents.showPickActivityChooser(
                                ConversationActivity.this, REQUEST_PICTURE,
                                "image/*");
                        }
                    });
            }
            else {
                attachmentButton.setDisabledAction(R.drawable.action_attachment, R.string.send_picture);
            }
        }

        // Notification options
        {
            ActivityActionDrawerItem action = layout.getDrawer().addAction();
            action.setAction(R.drawable.action_vibrate, R.string.notification_settings_action, new OnActionListener() {

                @Override
                @MethodMetadata(method=3575142018314439595L)
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                @MethodMetadata(method=2736413638687570380L)
                public void onClick() {
                    ConversationNotificationSettingsActivity.show(ConversationActivity.this, conversation);
                }
            });
        }

        // Delete all messages of the conversation
        {
            ActivityActionDrawerItem action = layout.getDrawer().addAction();

            // On click it collects every message id, asks the phone to remove them, clears the
            // local list and redraws, which leaves only the contact header and the editor.
            action.setDelayedAction(R.drawable.action_delete, R.string.delete_all_messages, R.string.deleting, new OnActionListener() {

                @Override
                @MethodMetadata(method=-5487637650000452024L)
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                @MethodMetadata(method=1109635956795352747L)
                public void onClick() {
                    ArrayList<String> messageIds = new ArrayList<String>();
                    for (ConversationMessage message : conversation.messages) {
                        messageIds.add(message.id);
                    }

                    MessagesApi.getInstance().removeMessages(conversation, messageIds);

                    conversation.messages.clear();
                    refresh(true);
                }
            });
        }

        // Write on phone
        ActivityActionDrawerItem action = layout.getDrawer().addAction();

        // The label follows userMustReply: reply on phone after a message from the other side,
        // write on phone otherwise.
        action.setAction(R.drawable.open_on_phone, userMustReply ? R.string.reply_on_phone : R.string.write_on_phone, new OnActionListener() {

            @Override
            @MethodMetadata(method=-2877196949748162855L)
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            @MethodMetadata(method=-1555320569058900336L)
            public void onClick() {
                Analytics.logEvent(ConversationActivity.this, "Messages",
                        "Send Message on phone "
                                + conversation.account.type);
                ConfirmAnimation.showOpenOnPhone(ConversationActivity.this);

                MessagesApi.getInstance().openConversationOnPhone(conversation);
            }
        });

        // Must run last, because sendPictureView and sendEditText were just replaced and
        // visibility has to be set on the new views.
        refreshSendPictureAndEditText();
    }
    
    @MethodMetadata(method=1048961399076580407L)
    private void queryImage(final ConversationMessage message,
                            final int targetSize,
                            final FormImageView imageView,
                            final FormTextView textView) {

        // Asks the phone for the message's media scaled to targetSize in both directions. When
        // data is null, the placeholder and the hidden text view stay as refresh left them.
        MessagesApi.getInstance().queryMultiMediaMessage(conversation,
                message, targetSize, targetSize,
                new PhoneDataCallback<ConversationMultimediaMessage>() {

                    @Override
                    @MethodMetadata(method=3088661429666549559L)
                    public Context getContext() {
                        return ConversationActivity.this;
                    }

                    @Override
                    @MethodMetadata(method=1572439963359595160L)
                    public void onDataReceived(final ConversationMultimediaMessage data) {
                        if (data != null) {
                            // The returned bytes are decoded into a bitmap that replaces the
                            // placeholder.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    data.data, 0, data.data.length);

                            imageView.setImage(bitmap, 200, 0.0F);

                            String caption = MessageToString.getImageCaption(ConversationActivity.this, message);

                            // The caption is shown only when non-empty; otherwise the text view
                            // stays GONE.
                            if (caption.length() > 0) {

                                textView.setVisibility(View.VISIBLE);
                                textView.setText(caption);
                            }

                            imageView.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    @MethodMetadata(method=628451058609215912L)
                                    public void onClick(View v) {

                                        // data.path is parsed as a Uri only when the image is
                                        // tapped, then opened in the photo viewer.
                                        final Uri uri = Uri.parse(data.path);

                                        WearIntents.openPhoto(
                                            ConversationActivity.this, uri);
                                    }
                                });
                        }
                    }
                });
    }
    
    @Override
    @MethodMetadata(method=-2770561151452257992L)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked file follows the same rules as onNewConversation: EXTRA_STREAM first, then
        // the phone-file key, with isPhoneFile true when there is no stream.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
            shareFileUri = data.getParcelableExtra(Intent.EXTRA_STREAM);

            if (shareFileUri == null) {
                shareFileUri = data
                        .getParcelableExtra("EXTRA_PHONE_FILE_URI");
            }
            isPhoneFile = data.getParcelableExtra(Intent.EXTRA_STREAM) == null;

            shareFileThumbnail = data
                    .getByteArrayExtra("EXTRA_FILE_THUMBNAIL");

            // The editor gets the clip marker directly; shareText keeps whatever value it had.
            sendEditText.setText("\uD83D\uDCCE");

            // Shows the thumbnail in place of the editor when the picker returned one.
            refreshSendPictureAndEditText();

            sendEditText.show();
        }

        // The message comes back under EXTRA_MESSAGE. It is removed locally first, if the list still
        // holds it, then on the phone, then the screen is rebuilt.
        if (requestCode == REQUEST_MESSAGE_ACTION && resultCode == RESULT_OK) {
            // Remove message from list and refresh

            ConversationMessage message = (ConversationMessage) IntentHelper
                    .getObject(data, EXTRA_MESSAGE);

            // The phone is asked to remove just this one id.
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(message.id);

            // Local removal is by the first matching id. removeIndex stays -1 when the list no
            // longer holds the message; the list is then unchanged but the phone is still asked to
            // remove it.
            int removeIndex = -1;
            for (int i = 0 ; i < conversation.messages.size() ; i++) {
                if (conversation.messages.get(i).id.equals(message.id)) {
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex >= 0) {
                conversation.messages.remove(removeIndex);
            }

            MessagesApi.getInstance().removeMessages(conversation, ids);

            // The rebuild animates, which can open the editor or reveal the first unread header
            // again.
            refresh(true);
        }
    }
    
    @MethodMetadata(method=-3495546947414393384L)
    private void refreshSendPictureAndEditText() {
        // Exactly one of picture and editor is visible, and the thumbnail wins; 200 matches the
        // size used for message images.
        if (shareFileThumbnail != null) {
            sendPictureView.setVisibility(View.VISIBLE);
            sendPictureView.setImage(shareFileThumbnail, 0,
                    shareFileThumbnail.length, 200);
            sendEditText.setVisibility(View.GONE);
        }
        else {
            sendPictureView.setVisibility(View.GONE);
            sendEditText.setVisibility(View.VISIBLE);
        }
    }
    
    @MethodMetadata(method=5245027782293657883L)
    private boolean mergeMessages(ConversationMessage lastMessage,
                                  ConversationMessage message) {
        
        // Messages from different senders never merge, whatever their dates.
        if (lastMessage.fromMe != message.fromMe) {
            return false;
        }

        final long timeDiff = 10 * 60 * 1000; // 10 min
        // The absolute difference means order does not matter. Example: dates 1,000,000 and
        // 1,600,000 differ by 600,000 ms, exactly 10 minutes, so they merge; 600,001 starts a new
        // header.
        final long actualTimeDiff = Math.abs(lastMessage.date - message.date);

        return actualTimeDiff <= timeDiff;
    }
    
    /**
     * Builds a header with no message time. My version uses the right-hand layout with the date
     * field hidden; the other side's uses the left-hand layout, puts the conversation address in
     * the date field and shows the name. It is used for the top contact header and above the
     * editor.
     */
    @MethodMetadata(method=-702273328661089857L)
    private FormCustomView createHeader(Conversation conversation,
                                        boolean fromMe) {
        
        FormCustomView customView = null;
        View view = null;

        if (fromMe) {
            view = LayoutInflater.from(this).inflate(
                    R.layout.message_header_right, null);
        }
        else {
            view = LayoutInflater.from(this).inflate(
                    R.layout.message_header_left, null);
        }

        TextView dateTextView = view.findViewById(R.id.messageHeaderDate);

        ImageView imageView = view.findViewById(R.id.messageHeaderImage);
        imageView.setImageBitmap(fromMe ? myPhoto : otherPhoto);

        if (fromMe) {
            dateTextView.setVisibility(View.GONE);
        }
        else {
            dateTextView.setText(conversation.address);

            TextView nameTextView = view.findViewById(R.id.messageHeaderName);
            nameTextView.setText(conversation.name);
        }

        customView = new FormCustomView(this);
        customView.setContentView(view);

        return customView;
    }
    
    /**
     * Builds the header that opens a group of messages: the relative time of its first message,
     * the other side's name for their messages, and my or their avatar.
     */
    @MethodMetadata(method=-3004719614463928725L)
    private FormCustomView createHeader(Conversation conversation,
                                        ConversationMessage message) {
        
        FormCustomView customView = null;
        View view = null;

        if (message.fromMe) {
            view = LayoutInflater.from(this).inflate(
                    R.layout.message_header_right, null);
        }
        else {
            view = LayoutInflater.from(this).inflate(
                    R.layout.message_header_left, null);
        }

        TextView dateTextView = view
                .findViewById(R.id.messageHeaderDate);
        dateTextView.setText(MessageToString.getRelativeTime(this, message));

        TextView nameTextView = view
                .findViewById(R.id.messageHeaderName);

        if (!message.fromMe) {
            nameTextView.setText(conversation.name);
        }

        ImageView imageView = view
                .findViewById(R.id.messageHeaderImage);
        imageView.setImageBitmap(message.fromMe ? myPhoto : otherPhoto);

        // Unread messages get a bold name; this also runs for my own unread messages, where the
        // name field is left empty.
        if (!message.read) {
            nameTextView.setTypeface(Typeface.create(nameTextView.getTypeface(),
                    Typeface.BOLD));
        }

        customView = new FormCustomView(this);
        customView.setContentView(view);

        return customView;
    }
    
    /**
     * Null or zero-length data returns null so callers use a generated contact image; otherwise
     * BitmapHelper makes the round bitmap.
     */
    @MethodMetadata(method=-7055183350814663623L)
    private Bitmap createRoundBitmap(byte[] photoData) {
        if (photoData != null && photoData.length != 0) {
            return BitmapHelper.createRoundBitmap(photoData);
        }
        return null;
    }
}
