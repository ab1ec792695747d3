/*
 * Bridges the phone's SMS and MMS providers and its contacts to MessagesApi, building conversation
 * lists and sending replies. The constructor loads three persisted id sets and registers observers
 * on the SMS and MMS providers; every change, and onNewMessage, goes through a debounced call that
 * asks messagesApi to reload this provider. reloadConversations joins contact phones, SMS rows and
 * MMS rows into conversations, applying the read, removed and hidden sets that markMessagesAsRead,
 * removeMessages and hideConversation update and save. Sending blocks the calling thread on
 * sendWaitLock until onSendResult stores a result code or a timeout passes, so onSendResult has to
 * arrive on another thread.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.jalnetra.multimediamessages.MultimediaMessageProvider;
import com.jalnetra.util.ImageLoader;
import com.jalnetra.util.PersistantData;
import com.jalnetra.util.TextToHyperText;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/*
 * Provides access to SMS and MMS messages on the phone.
 */
public class SmsAccountProvider implements MessagesApi.AccountProvider {
    /**
     * Region used to parse numbers written without a country code; taken from the SIM, or from the
     * default locale when the SIM gives none.
     */
    private String countryCodeIso2;
    private final Context context;
    private final MessagesApi messagesApi;
    /**
     * Ids the user marked read here, saved under "ReadSmsMessages"; reloads drop ids that the
     * provider itself already reports as read, unless the flag below is set.
     */
    private Set<String> readMessageIds = new HashSet<String>();
    /**
     * Ids passed to removeMessages; reloads skip these messages, and nothing in this class clears
     * the set.
     */
    private Set<String> removedMessageIds = new HashSet<String>();
    /**
     * Thread ids dropped from reload results until restoreHiddenConversations empties the set.
     */
    private Set<String> hiddenConversationIds = new HashSet<String>();
    private Runnable reloadRunnable;
    private Handler handler;
    /**
     * Guards sendResult and sendResultIntent, and is the monitor the send methods wait on and
     * onSendResult notifies.
     */
    private Object sendWaitLock = new Object();
    /**
     * -100 means no result yet for the current send; otherwise it holds the code stored by
     * onSendResult or the placeholder -1 set just before waiting.
     */
    private int sendResult;
    private Intent sendResultIntent;
    private MessagesApi.ConversationAccount account;
    private final String type;
    private boolean isTextraDefault = false;     // Textra is the default SMS app

    /**
     * Without the telephony feature there is no SMS provider to read from or send through.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * getLine1Number may return null, or throw SecurityException without the phone permission;
     * both cases fall back to the localized "my phone" label.
     */
    public static String getMyPhoneNumber(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String ret = telephonyManager.getLine1Number();
            if (ret != null)
                return ret;
        } catch (SecurityException ex) {
        }
        return context.getString(R.string.my_phone);
    }

    public SmsAccountProvider(final Context context, final MessagesApi messagesApi, String type, MessagesApi.ConversationAccount account) {
        // Handler() binds to the constructing thread's Looper, so the observers and the delayed
        // reload both run on that thread, and the constructor needs a thread that has one.
        handler = new Handler();
        this.context = context;
        this.messagesApi = messagesApi;
        this.type = type;

        this.account = account;

        // With no stored account, a new one is created with the "my phone" label and service
        // "SMS".
        if (this.account == null) {
            this.account = messagesApi.createAccount(
                    context.getString(R.string.my_phone), "SMS", type);
        }

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            countryCodeIso2 = telephonyManager.getSimCountryIso();
        if (countryCodeIso2 == null || countryCodeIso2.isEmpty())
            countryCodeIso2 = Locale.getDefault().getCountry();

        // One shared instance, so that removeCallbacks in scheduleReload can cancel a run that is
        // still pending.
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                messagesApi.reloadConversations(SmsAccountProvider.this);
            }
        };

        // notifyForDescendants is true, so changes to individual rows under the URI fire as well.
        context.getContentResolver()
                .registerContentObserver(Uri.parse("content://sms"), true, new ContentObserver(handler) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return false;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        scheduleReload();
                    }
                });
        context.getContentResolver()
                .registerContentObserver(Uri.parse("content://mms"), true, new ContentObserver(handler) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return false;
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        scheduleReload();
                    }
                });

        // These keys must match the ones used by markMessagesAsRead, saveRemovedMessageIds and
        // saveHiddenConversationIds. Each set starts empty when nothing was stored.
        readMessageIds = PersistantData.load(context, "ReadSmsMessages", new HashSet<String>());
        removedMessageIds = PersistantData.load(context, "RemovedMessageIds", new HashSet<String>());
        hiddenConversationIds = PersistantData.load(context, "HiddenSmsConversationIds", new HashSet<String>());
    }

    /**
     * Debounce: each change cancels the pending reload and re-arms it for 500 ms, so a burst of
     * changes 100 ms apart yields a single reload 500 ms after the last one.
     */
    private void scheduleReload() {
        handler.removeCallbacks(reloadRunnable);
        handler.postDelayed(reloadRunnable, 500);
    }

    public String getType() {
        return type;
    }

    /**
     * SMS needs no sign-in, so adding the account authorizes it at once.
     */
    public void onAddAccount(Activity context) {
        messagesApi.onAuthorizedAccount(this);
    }

    public MessagesApi.ConversationAccount getConversationAccount() {
        return account;
    }

    /**
     * Builds the list in four passes: contact phones, one placeholder conversation per contact
     * phone, SMS rows grouped by thread, then MMS rows attached to those threads; the result lists
     * threads first, then the contacts that no thread claimed.
     */
    public ArrayList<MessagesApi.Conversation> reloadConversations(boolean smartUpdate) {
        // The flag is only ever set here; it changes how far the provider's read column is trusted
        // below.
        if (getDefaultSmsAppId().equals("com.textra")) {
            isTextraDefault = true;
        }

        int messagesPerConversation = AppSettings.messagesPerConversation(context);

        // Maps each contact id to its normalized numbers, so placeholder ids can match the
        // normalized SMS addresses.
        Map<Long, List<String>> allContactPhones = new HashMap<Long, List<String>>();
        Cursor phonesCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                do {
                    long contactId = phonesCursor.getLong(0);
                    String phone = normalizeNumber(phonesCursor.getString(1));

                    if (!allContactPhones.containsKey(contactId))
                        allContactPhones.put(contactId, new ArrayList<String>());
                    allContactPhones.get(contactId).add(phone);
                } while (phonesCursor.moveToNext());
            }
            phonesCursor.close();
        }

        // first, we write all address to the contacts list so we display all contacts/names
        // even when they don't have messages.
        Map<String, MessagesApi.Conversation> conversationsWithoutMessages = new HashMap<String, MessagesApi.Conversation>();
        Map<String, MessagesApi.Conversation> addressToContactConversation = new HashMap<String, MessagesApi.Conversation>();
        Cursor contactsCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (contactsCursor != null) {
            if (contactsCursor.moveToFirst()) {
                do {
                    long contactId = contactsCursor.getLong(0);
                    // Contacts without a phone number or without a display name get no
                    // placeholder.
                    if (allContactPhones.containsKey(contactId)) {
                        List<String> phones = allContactPhones.get(contactId);
                        for (String phone : phones) {
                            String name = contactsCursor.getString(1);
                            if (name == null)
                                continue;

                            MessagesApi.Conversation conversation = new MessagesApi.Conversation();
                            conversation.account = account;
                            // "contact" plus the normalized number is the same key the SMS pass
                            // builds, so an exact match finds this placeholder directly.
                            conversation.id = "contact" + phone;
                            conversationsWithoutMessages.put(conversation.id, conversation);
                            conversation.name = name;
                            conversation.address = phone;
                            conversation.photoId = Long.toString(contactId);
                            conversation.canReply = true;

                            // A second key built from the trailing digits, for SMS addresses whose
                            // normalized form differs from the contact's but ends the same way.
                            String shortNumber = getShortenedPhoneNumber(phone);
                            if (shortNumber != null) {
                                addressToContactConversation.put(shortNumber, conversation);
                            }
                        }
                    }
                } while (contactsCursor.moveToNext());
            }
            contactsCursor.close();
        }

        // read SMS messsages
        Map<String, MessagesApi.Conversation> conversations = new HashMap<String, MessagesApi.Conversation>();
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{
                "thread_id",
                "address",
                "person",
                "_id",
                "body",
                "date",
                "read",
                "type"}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String threadId = cursor.getString(0);
                    String phone = normalizeNumber(cursor.getString(1));
                    long contactId = cursor.getLong(2);

                    long type = cursor.getLong(7);
                    // Only received and sent rows count; every other box type is skipped.
                    if (type != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX && type != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT)
                        continue;

                    MessagesApi.ConversationMessage message = new MessagesApi.ConversationMessage();
                    message.id = cursor.getString(3);
                    message.message = cursor.getString(4);
                    message.date = cursor.getLong(5);
                    // Provider says read: with the flag set, only the local set decides; otherwise
                    // the message is read and its local id is dropped, since the provider tracks
                    // it. Provider says unread: only a local mark makes it read.
                    if (cursor.getLong(6) != 0)
                    {
                        if (isTextraDefault) {
                            message.read = readMessageIds.contains(message.id);
                        } else {
                            message.read = true;
                            readMessageIds.remove(message.id);
                        }
                    } else {
                        message.read = readMessageIds.contains(message.id);
                    }
                    message.fromMe = type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT;

                    String smsConversationId = "contact" + phone;
                    // Rows without a thread id are grouped under their "contact" key instead.
                    if (threadId == null) threadId = smsConversationId;

                    MessagesApi.Conversation conversation = conversations.get(threadId);

                    // The first row of a thread picks its conversation: an exact placeholder, else
                    // a still unclaimed placeholder found by trailing digits, else a new
                    // conversation named by the number. A placeholder is claimed by one thread
                    // only, so a second thread for the same contact is named by its number.
                    // Whichever object is chosen then takes the thread id.
                    if (conversation == null) {
                        if (conversationsWithoutMessages.containsKey(smsConversationId)) {
                            conversation = conversationsWithoutMessages.get(smsConversationId);
                            conversationsWithoutMessages.remove(smsConversationId);
                        } else if (getShortenedPhoneNumber(phone) != null && addressToContactConversation.containsKey(getShortenedPhoneNumber(phone))
                                && conversationsWithoutMessages.containsKey(addressToContactConversation.get(getShortenedPhoneNumber(phone)).id)) {
                            conversation = addressToContactConversation.get(getShortenedPhoneNumber(phone));
                            conversationsWithoutMessages.remove(conversation.id);
                        } else {
                            conversation = new MessagesApi.Conversation();
                            conversation.account = account;
                            conversation.name = phone;
                            conversation.canReply = true;
                            conversation.address = phone;
                            conversation.photoId = Long.toString(contactId);
                        }

                        conversation.id = threadId;
                        conversations.put(conversation.id, conversation);
                    }
                    // The conversation is created even when the message is removed, so a thread
                    // whose messages were all removed still appears, empty.
                    if (!removedMessageIds.contains(message.id)) {
                        conversation.messages.add(message);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // read MMS messsages
        cursor = context.getContentResolver().query(Uri.parse("content://mms"), new String[]{
                "thread_id",
                "_id",
                "date",
                "read",
                "msg_box"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // MMS rows attach only to threads that already have an SMS row; threads
                    // holding only MMS are left out.
                    MessagesApi.Conversation conversation = conversations.get(cursor.getString(0));
                    if (conversation == null)
                        continue;

                    final String messageId = "mms_" + cursor.getString(1);

                    MessagesApi.ConversationMessage message = new MessagesApi.ConversationMessage();
                    // The message is added before its fields are filled; the list holds the same
                    // object, so the later assignments still show.
                    if (!removedMessageIds.contains(messageId))
                        conversation.messages.add(message);
                    // MMS dates are in seconds and SMS dates in milliseconds; e.g. 1500000000
                    // becomes 1500000000000, so both sort on one scale.
                    message.date = cursor.getLong(2) * 1000L;
                    if (cursor.getLong(3) != 0)
                    {
                        message.read = true;
                        readMessageIds.remove(messageId);
                    } else {
                        message.read = readMessageIds.contains(messageId);
                    }
                    message.fromMe = cursor.getInt(4) == Telephony.Mms.MESSAGE_BOX_SENT;
                    message.id = messageId;
                    // The marker prefix lets later code tell MMS text from SMS text; sendMessage
                    // checks the same marker.
                    message.message = "$$mms$$" + getMmsText(cursor.getString(1));
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        for (MessagesApi.Conversation conversation : conversations.values())
        {
            // Oldest first, so the trim below keeps the newest messages and the snippet loop ends
            // on the newest one.
            Collections.sort(conversation.messages, new Comparator<MessagesApi.ConversationMessage>() {
                @Override
                public int compare(MessagesApi.ConversationMessage left, MessagesApi.ConversationMessage right) {
                    return left.date < right.date ? -1 : (left.date == right.date ? 0 : 1);
                }
            });

            // E.g. 25 messages with a limit of 20: subList(5, 25) keeps the last 20.
            if (conversation.messages.size() > messagesPerConversation)
                conversation.messages = new ArrayList<MessagesApi.ConversationMessage>(conversation.messages.subList(conversation.messages.size() - messagesPerConversation, conversation.messages.size()));

            for (MessagesApi.ConversationMessage message : conversation.messages) {

                String snippet;

                // MMS text keeps its marker in message.message and only the snippet gets a fixed
                // symbol in its place; SMS text is converted to hypertext in place.
                if (message.message.contains("$$mms$$")) {
                    snippet = message.message.replace("$$mms$$", "\ud83d\udcce");
                } else {
                    TextToHyperText textToHyperText = new TextToHyperText(message.message);
                    message.message = textToHyperText.getHyperText();
                    snippet = textToHyperText.getSnippet();
                }

                // Overwritten on each pass, so the final snippet comes from the newest message,
                // wrapped by me_snippet when the user sent it.
                if (message.fromMe) {
                    conversation.snippet = context.getString(R.string.me_snippet, snippet);
                } else {
                    conversation.snippet = snippet;
                }
            }
        }

        // remove hidden conversations
        for (String id : hiddenConversationIds) {
            MessagesApi.Conversation conversation = conversations.get(id);
            if (conversation != null)
                conversations.remove(id);
        }
        ArrayList<MessagesApi.Conversation> ret = new ArrayList<MessagesApi.Conversation>(conversations.values());
        ret.addAll(conversationsWithoutMessages.values());

        return ret;
    }

    /**
     * Text sits in the MMS part table, linked to its message by mid, where id is the message row's
     * _id; any plain-text parts after the first one found are ignored.
     */
    private String getMmsText(String id) {
        Uri partURI = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(partURI, null, "mid=" + id, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Returns the first text/plain part whose text is not null, or an empty text
                    // when there is none.
                    final String contentType = cursor.getString(cursor.getColumnIndex("ct"));
                    if ("text/plain".equals(contentType)) {
                        final String data = cursor.getString(cursor.getColumnIndex("text"));
                        if (data != null)
                            return data;
                    }
                }
                while (cursor.moveToNext());
            }

            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null for ids beginning "sentMMS"; other ids must carry the "mms_" prefix from
     * reloadConversations, e.g. "mms_42" queries parts with mid 42. The first part of a listed
     * image type is scaled by ImageLoader to fit maxWidth by maxHeight, and null is returned when
     * no such part exists.
     */
    public MessagesApi.ConversationMultimediaMessage loadMultimediaMessage(String messageId, final int maxWidth, final int maxHeight) throws IOException {
        if (messageId.startsWith("sentMMS"))
            return null;

        messageId = messageId.substring(("mms_").length(), messageId.length());
        Uri partsURI = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(partsURI, null, "mid=?", new String[]{messageId}, null);
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    final String partID = cursor.getString(cursor.getColumnIndex("_id"));
                    final String type = cursor.getString(cursor.getColumnIndex("ct"));

                    if ("image/jpeg".equals(type) ||
                            "image/bmp".equals(type) ||
                            "image/gif".equals(type) ||
                            "image/jpg".equals(type) ||
                            "image/png".equals(type)) {

                        final Uri partURI = Uri.parse("content://mms/part/" + partID);
                        final byte[] data = ImageLoader.loadImage(new ImageLoader.InputStreamOpener() {
                            @Override
                            public InputStream openInputStream() throws IOException {
                                return context.getContentResolver().openInputStream(partURI);
                            }
                        }, maxWidth, maxHeight, false);

                        MessagesApi.ConversationMultimediaMessage multimediaMessage = new MessagesApi.ConversationMultimediaMessage();
                        multimediaMessage.data = data;
                        multimediaMessage.path = partURI.getPath();

                        return multimediaMessage;
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * toCallerIDMinMatch keeps only the trailing digits, so "+49301234567" and "0301234567" both
     * give the key for "1234567".
     */
    private String getShortenedPhoneNumber(String phoneNumber) {
        return PhoneNumberUtils.toCallerIDMinMatch(phoneNumber);
    }

    /**
     * photoId is a contact id in decimal text, as set in reloadConversations; non-numeric text
     * makes Long.parseLong throw. Returns the photo blob from the contact's photo directory, or
     * null when there is no row.
     */
    public byte[] loadPhoto(String conversationId, String photoId) {
        Uri photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(photoId)),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
        );
        Cursor cur = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO},
                null, null, null);
        if (cur == null)
            return null;
        try {
            if (cur.moveToFirst()) {
                return cur.getBlob(0);
            }
        } finally {
            cur.close();
        }
        return null;
    }

    /**
     * Null becomes ""; input that fails to parse comes back unchanged. E.g. "030 1234567" with
     * region "de", uppercased to "DE", becomes "+49301234567".
     */
    private String normalizeNumber(String phone) {
        if (phone == null)
            return "";
        try {
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, countryCodeIso2.toUpperCase(Locale.US));
            phone = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
        }
        return phone;
    }

    @Override
    public boolean markMessagesAsRead(List<String> messageIds) {
        // addAll returns true only when at least one id was new, so a list of ids already present
        // skips the save and returns false.
        if (readMessageIds.addAll(messageIds)) {
            PersistantData.save(context, "ReadSmsMessages", readMessageIds);
            return true;
        }
        return false;
    }

    /**
     * Saved at once; the messages drop out of the lists at the next reload.
     */
    public void removeMessages(List<String> messageIds) {
        removedMessageIds.addAll(messageIds);
        saveRemovedMessageIds();
    }

    /**
     * Saved before the reload, so the reload already sees the updated set.
     */
    public void hideConversation(String conversationId) {
        hiddenConversationIds.add(conversationId);
        saveHiddenConversationIds();
        MessagesApi.getInstance().reloadConversations();
    }

    public void restoreHiddenConversations() {
        hiddenConversationIds.clear();
        saveHiddenConversationIds();
        MessagesApi.getInstance().reloadConversations();
    }

    private void saveRemovedMessageIds() {
        PersistantData.save(context, "RemovedMessageIds", removedMessageIds);
    }

    private void saveHiddenConversationIds() {
        PersistantData.save(context, "HiddenSmsConversationIds", hiddenConversationIds);
    }

    /**
     * Text containing the MMS marker is sent as MMS, which needs an id beginning "sentMMS" and a
     * parseable attachedFileUri; any other text goes out as SMS.
     */
    public void sendMessage(String conversationId, String address, MessagesApi.ConversationMessage msg, byte[] imageData) throws IOException, PhoneActions.PhoneActionException {
        if (msg.message.contains("$$mms$$")) {
            if (!msg.id.startsWith("sentMMS"))
                throw new IOException();

            sendMMS(address, Uri.parse(msg.attachedFileUri), imageData);
        } else
            sendSMS(address, msg.message);
    }

    private void sendMMS(String address, Uri image, byte[] imageData) throws IOException, PhoneActions.PhoneActionException {
        // sendMultimediaMessage needs API 21, so older systems get a user-facing error instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_android_5_required));
        }

        MultimediaMessageProvider.Message msg;

        try
        {
            msg = MultimediaMessageProvider.createMultimediaMessage(context, address, image, imageData);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        // wait for delivery result

        synchronized (sendWaitLock)
        {
            sendResultIntent = null;
            sendResult = -100;
        }

        // send MMS

        Intent sentIntent = new Intent(context, MmsSendReceiver.class);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_ONE_SHOT);

        SmsManager sms = SmsManager.getDefault();
        sms.sendMultimediaMessage(context, msg.getUri(), null, null, sentPI);

        // If onSendResult already stored a code, -100 is gone and no wait happens; otherwise -1 is
        // set and the thread waits up to two minutes. wait releases the lock, so onSendResult can
        // enter and notify.
        synchronized (sendWaitLock)
        {
            if (sendResult == -100)
            {
                sendResult = -1;
                try
                {
                    sendWaitLock.wait(120000 /* Two minutes */);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }

        // Closed whether a result arrived or the wait ran out.
        msg.close();

        if (sendResult != Activity.RESULT_OK)
            throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_generic, sendResult));

        // check response

        if (sendResultIntent == null || sendResultIntent.getByteArrayExtra("android.telephony.extra.MMS_DATA") == null)
            throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_generic, sendResult));
    }

    private void sendSMS(String address, String body) throws IOException, PhoneActions.PhoneActionException {
        // send SMS
        try
        {
            SmsManager smsManager = SmsManager.getDefault();

            // Long text is split into parts, and every part shares one PendingIntent, so each
            // part's sent broadcast uses the same intent.
            ArrayList<String> messages = smsManager.divideMessage(body);

            Intent sentIntent = new Intent(context, MmsSendReceiver.class);
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
            for (String ignored : messages)
                sentPIs.add(sentPI);

            // wait for delivery result

            synchronized (sendWaitLock)
            {
                // Set before sending, so that a fast callback is not overwritten afterwards.
                sendResult = -100;
            }

            smsManager.sendMultipartTextMessage(address, null, messages, sentPIs, null);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        // wait for delivery result

        synchronized (sendWaitLock)
        {
            // The same handshake as in sendMMS, but with a wait of only 5 seconds.
            if (sendResult == -100)
            {
                sendResult = -1;
                try
                {
                    sendWaitLock.wait(5000);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }

        // Radio off and no service get their own messages; generic failure and any other code show
        // the code itself.
        switch (sendResult)
        {
            case Activity.RESULT_OK:
                break;

            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_generic, sendResult));

            case SmsManager.RESULT_ERROR_RADIO_OFF:
                throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_radio_off));

            case SmsManager.RESULT_ERROR_NO_SERVICE:
                throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_no_service));

            default:
                throw new PhoneActions.PhoneActionException(context.getString(R.string.sending_failed_generic, sendResult));
        }
    }

    public void shutdown() {
    }

    public void startListening() {
    }

    /**
     * Stores the code and intent and wakes every thread waiting in sendMMS or sendSMS.
     */
    public void onSendResult(int resultCode, Intent data) {
        synchronized (sendWaitLock)
        {
            sendResult = resultCode;
            sendResultIntent = data;

            sendWaitLock.notifyAll();
        }
    }

    /**
     * Clears the default SMS app's phone notifications, but only when notification sync is on.
     */
    public void removePhoneNotifications() {
        if (!AppSettings.syncNotifications(context))
            return;
        NotificationsMonitor.removeNotifications(getDefaultSmsAppId());
    }

    /**
     * Before KitKat there is no default-app API; a fixed package id is used then, and whenever the
     * system reports none.
     */
    private String getDefaultSmsAppId() {
        String packageId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            packageId = Telephony.Sms.getDefaultSmsPackage(context);
        if (packageId == null)
            packageId = "com.google.android.apps.messaging";
        return packageId;
    }

    public void onPhoneNotificationAdded(StatusBarNotification sbn) {
    }

    /**
     * When the default SMS app's notification is dismissed on the phone, this account's watch
     * notifications are removed to match.
     */
    public void onPhoneNotificationRemoved(StatusBarNotification sbn) {
        if (!AppSettings.syncNotifications(context))
            return;
        if (!AppNotificationHelper.isFromApp(sbn, getDefaultSmsAppId()))
            return;
        messagesApi.removeWatchNotifications(account.id);
    }

    public byte[] loadMyPhoto() {
        return null;
    }

    /**
     * Opens the default SMS app's launch screen rather than a given conversation, deferred until
     * the user is present.
     */
    public void openConversationOnPhone(String conversationId) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(getDefaultSmsAppId());
        if (i != null)
            UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, i);
    }

    /**
     * Takes the same debounced path as provider changes.
     */
    public void onNewMessage() {
        scheduleReload();
    }
}
