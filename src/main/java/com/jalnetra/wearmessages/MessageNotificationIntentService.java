/*
 * Handles the dismiss, reply and call actions of a conversation notification. Each static factory
 * builds a PendingIntent aimed at this service that carries an action string and the conversation
 * stored through IntentHelper. onHandleIntent reads both back to choose a branch. Dismiss and
 * reply mark the conversation read and remove its phone notifications; reply then sends the spoken
 * text with the signature appended, and call opens the dialer through CallSenderHelper.
 */
package com.jalnetra.wearmessages;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.IntentServicePhoneAction;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import java.util.Random;

public class MessageNotificationIntentService extends IntentService
{
    public static PendingIntent getDismissedPendingIntent(Context context, Conversation conversation) {
        Intent intent = new Intent(context, MessageNotificationIntentService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_DISMISSED);
        IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
        // A random request code makes each PendingIntent distinct. PendingIntent matching ignores
        // extras, so a fixed code with flags 0 would hand back an earlier intent still holding
        // another conversation.
        return PendingIntent.getService(
                context,
                new Random().nextInt(),
                intent,
                0);
    }

    public static PendingIntent getReplyPendingIntent(Context context, Conversation conversation) {
        Intent intent = new Intent(context, MessageNotificationIntentService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_REPLY);
        IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
        return PendingIntent.getService(
                context,
                new Random().nextInt(),
                intent,
                0);
    }

    public static PendingIntent getCallSenderPendingIntent(Context context, Conversation conversation) {
        Intent intent = new Intent(context, MessageNotificationIntentService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_CALL);
        IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
        return PendingIntent.getService(
                context,
                new Random().nextInt(),
                intent,
                0);
    }

    private static final String ACTION_DISMISSED = "dismiss";
    private static final String ACTION_REPLY = "reply";
    private static final String ACTION_CALL = "call";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_CONVERSATION = "EXTRA_CONVERSATION";
    /**
     * Result key under which onHandleIntent looks up the spoken reply in the RemoteInput results
     * bundle.
     */
    public static final String EXTRA_VOICE_REPLY = "EXTRA_VOICE_REPLY";

    public MessageNotificationIntentService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor; the empty string only
     * names the worker thread.
     */
    public MessageNotificationIntentService() {
        super("");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; an unknown or missing action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_DISMISSED.equals(intent.getStringExtra(EXTRA_ACTION))) {
            Analytics.logEvent(this, "Messages", "Read Message");

            Conversation conversation = (Conversation)IntentHelper.getObject(intent, EXTRA_CONVERSATION);
            MessagesApi.getInstance().markAsRead(conversation);
            MessagesApi.getInstance().removePhoneNotifications(conversation);
        } else if (ACTION_REPLY.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // Null when the intent carries no remote input results, and then the reply branch does
            // nothing at all, not even marking the conversation read.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput!=null) {
                Analytics.logEvent(this, "Messages", "Quick reply Message");

                final CharSequence voiceReply = remoteInput.getCharSequence(EXTRA_VOICE_REPLY);

                final Conversation conversation = (Conversation) IntentHelper.getObject(intent, EXTRA_CONVERSATION);
                MessagesApi.getInstance().markAsRead(conversation);
                MessagesApi.getInstance().removePhoneNotifications(conversation);
                String signature = SignatureHelper.getSignature(this);
                // For example, reply "On my way" with signature "sig" becomes "On my way sig"; an
                // empty signature leaves a trailing space.
                final String textWithSignature = voiceReply + " " + signature;

                // The outcome handlers are empty, so any progress or result the user sees comes
                // from IntentServicePhoneAction with the reply_action and sending strings.
                IntentServicePhoneAction.execute(this, R.string.reply_action, R.string.sending, new IntentServicePhoneAction.OnPhoneActionListener() {
                    @Override
                    public void onExecute(PhoneActions.PhoneActionCallback callback) {
                        MessagesApi.getInstance().sendMessage(conversation, textWithSignature, callback);
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(String error) {
                    }

                    @Override
                    public void onTimeout() {
                    }
                });
            }

        } else if (ACTION_CALL.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // Calling neither marks the conversation read nor clears its notifications.
            Conversation conversation = (Conversation)IntentHelper.getObject(intent, EXTRA_CONVERSATION);
            CallSenderHelper.initiateCall(this, conversation.address);
        }
    }
}
