/*
 * Turns notifications posted by messaging apps into plain message data for the rest of the
 * program. Predicates classify a notification as muted, big-picture, image, video or from given
 * packages. getAppMessageFrom and getAppMessageText send the notification's extras through a
 * parser chosen by package name, which fills a MessageContent. Other helpers pull the large icon
 * as PNG bytes, the posting time and a reply action, and sendMessageReply fires that action with
 * the reply text. findImage matches a message to one image in the device media store by path and
 * time, narrowing its window when several match.
 */
package com.jalnetra.wearmessages;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.jalnetra.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * All members are static and keep no state, so each call re-reads the notification; asking for
 * both sender and text parses the extras twice.
 */
public class AppNotificationHelper {

    /**
     * Check if notification should not vibrate for alert.
     */
    public static boolean isMuted(StatusBarNotification appNotification){

        // no vibration pattern and no default vibration
        if( (appNotification.getNotification().vibrate == null) && ((appNotification.getNotification().defaults & Notification.DEFAULT_VIBRATE) == 0) ){
            // Muted means there is no custom pattern and no default vibrate flag; e.g. defaults =
            // DEFAULT_SOUND (1) gives 1 & DEFAULT_VIBRATE (2) == 0, so with a null pattern the
            // result is true.
            return true;
        }

        return false;

    }

    /**
     * Check if notification is a Big Picture (image)
     */
    public static boolean isBigPicture(StatusBarNotification appNotification){

        // Notification extras are only read from KitKat up, so older versions always fall through
        // to false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((appNotification.getNotification().extras != null )) {
                Bitmap bigPicture = (Bitmap) appNotification.getNotification().extras.getParcelable(Notification.EXTRA_PICTURE);
                if(bigPicture != null){
                    return true;
                }
            }else{
                return false;
            }
        }

        return false;

    }

    /**
     * Check if notification is an Image
     */
    public static boolean isImage(StatusBarNotification appNotification){

        // Both the package name and a fixed marker sequence in the parsed text must match; the
        // text comes from getAppMessageText, so the same per-package parsing decides what is
        // searched.
        if(
            "com.whatsapp".equals(appNotification.getPackageName()) &&
            (getAppMessageText(appNotification).contains("\uD83D\uDCF7"))
            ) {
            return true;
        }

        return false;

    }

    /**
     * Check if notification is a Video
     */
    public static boolean isVideo(StatusBarNotification appNotification){

        if(
            "com.whatsapp".equals(appNotification.getPackageName()) &&
            (getAppMessageText(appNotification).contains("\uD83C\uDFA5"))
            ) {
            return true;
        }

        return false;

    }

    /**
     * Check if message is from a specific app.
     */
    public static boolean isFromApp(StatusBarNotification appNotification, String... packageName){

        // With no names passed, the loop never runs and the result is false; calling equals on
        // each given name means a null package name on the notification simply fails to match.
        for(String name: packageName){
            if(name.equals(appNotification.getPackageName())){
                return true;
            }
        }

        return false;

    }

    /**
     * Matches images whose DATE_TAKEN minus message.date is at least -3500 ms and below
     * dateDifferenceMs; e.g. message.date 10000 and dateDifferenceMs 15000 accept images taken in
     * [6500, 25000). Returns null when nothing matches or too many match, otherwise the single
     * image as a scaled JPEG.
     */
    public static MessagesApi.ConversationMultimediaMessage findImage(Context ctx, MessagesApi.ConversationMessage message, int width, int height, long dateDifferenceMs){

        Cursor imageCursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media._ID,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.Media.DATA,
                },
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN);  // Sort by date taken

        MessagesApi.ConversationMultimediaMessage image = new MessagesApi.ConversationMultimediaMessage();

        // find images matching the message and time
        int imageCount = 0;
        // Holds the last matching path, which is only used when exactly one match was counted.
        String imagePath = "";
        try {
            while(imageCursor.moveToNext()){
                // Column indexes follow the projection order: 0 is _ID, 1 is DATE_TAKEN and 2 is
                // the DATA file path. A null path is skipped before the folder-name test.
                String currentPath = imageCursor.getString(2);
                // make sure image is from WhatsApp take dates nearest to message date
                if( currentPath != null && currentPath.contains("WhatsApp") && ( (imageCursor.getLong(1) - message.date) < dateDifferenceMs) && ((imageCursor.getLong(1) - message.date) >= -3500) ){
                    imagePath = currentPath;
                    imageCount++;
                }
            }
        } finally {
            // close media cursor
            imageCursor.close();
        }

        // if we found more than one image, try again with a smaller dateDifferenceMs
        if( imageCount > 1 ){
            // Each retry lowers only the upper bound by 5000 ms while the lower bound stays at
            // -3500; e.g. 12000 becomes 7000 and then 2000, and at 2000 several matches make the
            // search give up with null.
            if( dateDifferenceMs > 5000 ){
                return findImage(ctx, message, width, height, dateDifferenceMs - 5000);
            }else{
                return null;
            }
        }

        // if we found image, load it and return it
        else if( imageCount == 1 ){

            try{
                // The bitmap is loaded to fit width and height, then re-encoded as JPEG at quality
                // 90. On IOException the trace is printed and the object is still returned,
                // without data or path if the failure came before they were assigned.
                Bitmap thumbBitmap = ImageLoader.loadImageBitmap(ctx, imagePath, width, height, false);
                ByteArrayOutputStream thumbOutputStream = new ByteArrayOutputStream();
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbOutputStream);
                thumbOutputStream.close();
                image.data = thumbOutputStream.toByteArray();
                image.path = "file://" + imagePath;
            }catch(IOException e){
                e.printStackTrace();
            }

            return image;
        }

        return null;

    }

    /**
     * Returns "" when the SDK is below KitKat or extras are null, because MessageContent defaults
     * to empty strings; a parser that stores a null sender passes that null through.
     */
    public static String getAppMessageFrom(StatusBarNotification appNotification){

        // get message content
        MessageContent messageContent = getAppMessageContent(appNotification);

        return messageContent.from;

    }

    public static String getAppMessageText(StatusBarNotification appNotification){

        // get message content
        MessageContent messageContent = getAppMessageContent(appNotification);

        return messageContent.text;

    }

    /**
     * Fields start as empty strings so a field a parser never finds comes back as "" rather than
     * null.
     */
    private static class MessageContent{
        public String from = "";
        public String text = "";
    }

    /**
     * Dispatch is by exact package name and only happens on KitKat and up with non-null extras.
     * Unlisted packages use the generic parser, and any other case returns an empty
     * MessageContent.
     */
    private static MessageContent getAppMessageContent(StatusBarNotification appNotification){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if ((appNotification.getNotification().extras != null )) {

                switch (appNotification.getPackageName()) {

                    // Line
                    case "jp.naver.line.android":
                        return getLineMessageContent(appNotification.getNotification().extras);

                    // Whatsapp
                    case "com.whatsapp":
                        return getWhatsappMessageContent(appNotification.getNotification().extras);

                    // Slack
                    case "com.Slack":
                        return getSlackMessageContent(appNotification.getNotification().extras);

                    case "me.nextplus.smsfreetext.phonecalls":
                        return getNextplusMessageContent(appNotification.getNotification().extras);

                    case "com.viber.voip":
                        return getViberMessageContent(appNotification.getNotification().extras);

                    // Other / Unknown
                    default:
                        return getGenericAppMessageContent(appNotification.getNotification().extras);

                }

            }

        }

        return new MessageContent();

    }

    /**
     * From P the conversation title is preferred and from N the self display name, each falling
     * back to EXTRA_TITLE when null or empty. On those versions everything from the first " (" is
     * cut, e.g. "Group (3 messages)" becomes "Group". Below N the raw title is returned uncut.
     * Bundle.getString gives null for a non-String value, which also triggers the fallback.
     */
    private static String getSenderGeneric(Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String sender = extras.getString(Notification.EXTRA_CONVERSATION_TITLE);
            if(sender == null || sender.isEmpty()){
                sender = extras.getString(Notification.EXTRA_TITLE);
            }
            if( sender != null ){
                int nicknameIndex = sender.indexOf(" (");
                if( nicknameIndex != -1 ){
                    sender = sender.substring(0, nicknameIndex);
                }
            }
            return sender;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String sender = extras.getString(Notification.EXTRA_SELF_DISPLAY_NAME);
            if(sender == null || sender.isEmpty()){
                sender = extras.getString(Notification.EXTRA_TITLE);
            }
            if( sender != null ){
                int nicknameIndex = sender.indexOf(" (");
                if( nicknameIndex != -1 ){
                    sender = sender.substring(0, nicknameIndex);
                }
            }
            return sender;
        }
        else
            return extras.getString(Notification.EXTRA_TITLE);
    }
    /**
     * Text containing a newline is not copied, so text stays empty and only single-line previews
     * are kept.
     */
    private static MessageContent getViberMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        // get sender
        String sender = getSenderGeneric(extras);
        if( sender != null ){
            messageContent.from = sender.trim();
        }

        // get message text
        CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        if( (textCharSequence != null) && (!textCharSequence.toString().contains("\n")) ){
            messageContent.text = textCharSequence.toString();
        }

        return messageContent;

    }

    /**
     * A sender beginning with a digit is cleared, and the sender is then taken from the text, read
     * as "name: message". E.g. "Home: see you" splits on ':' into "Home" and " see you", and
     * substring(1) drops the leading space to give "see you".
     */
    private static MessageContent getNextplusMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        // get sender
        String sender = getSenderGeneric(extras);
        if( sender != null ){
            messageContent.from = sender.trim();
            if( Character.isDigit(sender.charAt(0)) ){
                messageContent.from = null;
            }
        }

        // get message text
        CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        if( null != textCharSequence ){

            String parts[] = textCharSequence.toString().split(":");
            if( null == messageContent.from ){
                messageContent.from = parts[0];
            }
            messageContent.text = parts[1].substring(1);

        }

        return messageContent;

    }

    /**
     * A sender starting with "(" loses everything up to the first ")", e.g. "(team) general"
     * becomes "general" after the trim.
     */
    private static MessageContent getSlackMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        // get sender
        String sender = getSenderGeneric(extras);
        if( sender != null ){
            messageContent.from = sender.trim();
            if(sender.startsWith("(")){
                int usernameStartIndex = sender.indexOf(")");
                messageContent.from = sender.substring(usernameStartIndex + 1, sender.length()).trim();
            }
        }

        // get message text
        CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        if( textCharSequence != null ){
            messageContent.text = textCharSequence.toString();
        }

        return messageContent;

    }

    /**
     * The message is EXTRA_TEXT or, failing that, the last entry of EXTRA_TEXT_LINES, and it stays
     * "" when neither is present. The sender and message are then split according to where an "@"
     * appears.
     */
    private static MessageContent getWhatsappMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        String sender = getSenderGeneric(extras);
        String message = "";

        // parse out message from whatsapp
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if ((extras.getCharSequence(Notification.EXTRA_TEXT) != null)) {
                message = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            } else {
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null && lines.length > 0) {
                    message = lines[lines.length - 1].toString();
                }
            }
        }
        else {
            if ((extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null)) {
                message = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            } else {
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null && lines.length > 0) {
                    message = lines[lines.length - 1].toString();
                }
            }
        }

        // A text ending in "new messages" is treated as a summary and cleared to empty.
        if( message.endsWith("new messages") ){
            message = "";
        }

        // WhatsApp summary previews carry the contact name inside the message text
        if( ("WhatsApp".equals(sender)) && (message.contains(":")) ){

            // check for group name
            if( message.contains("@") ){
                // E.g. "Member @ Team: hello" gives from "Team" and, from the text before '@'
                // minus one character plus the part from ':' on, the text "Member: hello".
                messageContent.from = message.substring(message.indexOf('@') + 1, message.indexOf(":")).trim();
                messageContent.text = message.substring(0, message.indexOf('@') - 1) + message.substring(message.indexOf(':'), message.length());
            }
            // no group name
            else{
                // E.g. "Member: hello" gives from "Member" and the text "hello", because the +2
                // skips both the colon and the space after it.
                messageContent.from = message.substring(0, message.indexOf(':')).trim();
                messageContent.text = message.substring(message.indexOf(':') + 2, message.length());
            }

        }
        // sender holds "name @ group": use the group as sender and prefix the text with the name
        else if(sender.contains("@")){

            // E.g. a sender of "Member @ Team" gives group "Team" and member "Member". The -1
            // drops the single space expected before '@'.
            String groupName = sender.substring(sender.indexOf('@') + 1, sender.length()).trim();
            String memberName = sender.substring(0, sender.indexOf('@') - 1);

            messageContent.from = groupName;
            messageContent.text = memberName + ": " + message;

        }
        // everything else, just clean up the content
        else {
            messageContent.from = sender;
            messageContent.text = message;
        }

        return messageContent;

    }

    /**
     * When no sender is found, it is taken from the title starting two characters after the first
     * "-", e.g. "Team - Member" gives "Member".
     */
    private static MessageContent getLineMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        // get sender
        String sender = getSenderGeneric(extras);
        if( sender == null ){
            String senderLineTitle = extras.get(Notification.EXTRA_TITLE).toString();
            sender = senderLineTitle.substring(senderLineTitle.indexOf("-") + 2, senderLineTitle.length());
        }
        messageContent.from = sender.trim();

        // get message text
        CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        if( textCharSequence != null ){
            messageContent.text = textCharSequence.toString();
        }

        // if group message, append group name to front of message text
        if( (extras.getString(Notification.EXTRA_TITLE) == null) ){
            String group = extras.get(Notification.EXTRA_TITLE).toString();
            messageContent.text = group.substring(0, group.indexOf("-") - 1) + ": " + messageContent.text;
        }

        return messageContent;

    }

    /**
     * Sender and text are copied as they are, with only the sender trimmed, so fields the extras
     * lack stay "".
     */
    private static MessageContent getGenericAppMessageContent(Bundle extras){

        MessageContent messageContent = new MessageContent();

        // get sender
        String sender = getSenderGeneric(extras);
        if( sender != null ){
            messageContent.from = sender.trim();
        }

        // get message text
        CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
        if( textCharSequence != null ){
            messageContent.text = textCharSequence.toString();
        }

        return messageContent;

    }

    /**
     * EXTRA_LARGE_ICON from the extras is preferred on KitKat and up, with the legacy largeIcon
     * field as the fallback. The bitmap is encoded as PNG, which is lossless, so the quality
     * argument has no effect. Returns null when neither icon is set.
     */
    public static byte[] getAppMessageProfilePhoto(StatusBarNotification appNotification){

        Bitmap largeIcon = null;

        // get message contact photo
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
            if( appNotification.getNotification().extras != null ){
                largeIcon = (Bitmap)appNotification.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            }
        }
        if( largeIcon == null ){
            largeIcon = appNotification.getNotification().largeIcon;
        }

        if( largeIcon != null ){
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, photo);
            return photo.toByteArray();
        }

        return null;

    }

    /**
     * Actions are read through the wearable extender, not the notification's own action list. The
     * first action whose title contains "reply" in any case, or one of two fixed non-English
     * titles, wins. Otherwise index 1 is picked for one specific package and index 0 for all
     * others, and null is returned when there are no actions.
     */
    public static NotificationCompat.Action getAppMessageReplyAction(StatusBarNotification appNotification){

        // fetch the reply action from the message notification
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(appNotification.getNotification());
        if( wearableExtender.getActions().size() > 0 ){

            // check if a reply action exists
            for(NotificationCompat.Action action : wearableExtender.getActions()){
                if(action.title.toString().toLowerCase().contains("reply") || action.title.toString().contains("답장")) {
                    return action;
                }
                else if(action.title.toString().contains("답글")) {
                    return action;
                }
            }

            // for Facebook Messenger use the second action
            if( appNotification.getPackageName().equalsIgnoreCase("com.facebook.orca") ){
                return wearableExtender.getActions().get(1);
            }

            // else just return the first action on the message
            else{
                return wearableExtender.getActions().get(0);
            }

        }

        return null;

    }

    /**
     * Every remote input of the action gets the same reply text under its own result key.
     * addResultsToIntent then attaches these results to the fill-in intent passed to
     * PendingIntent.send.
     */
    public static void sendMessageReply(final Context ctx, final NotificationCompat.Action replyAction, String replyText) throws IOException {

        final Intent localIntent = new Intent();

        // build and send reply intent
        Bundle localBundle = new Bundle();
        RemoteInput[] remoteInputs;
        remoteInputs = replyAction.getRemoteInputs();
        // An action without remote inputs is sent without the text.
        if (remoteInputs != null) {
            for (RemoteInput input : remoteInputs) {
                localBundle.putCharSequence(input.getResultKey(), replyText);
            }
            RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), localIntent, localBundle);
        }
        try{
            // A cancelled PendingIntent is rethrown as IOException with the original exception as
            // its cause, so callers handle a single checked type.
            replyAction.actionIntent.send(ctx, 0, localIntent);
        }catch(PendingIntent.CanceledException e){
            throw new IOException(e);
        }

    }

    /**
     * Returns the notification's when field, in epoch milliseconds as set on the notification by
     * the posting app.
     */
    public static long getMessageDate(StatusBarNotification appNotification){
        return appNotification.getNotification().when;
    }

}
