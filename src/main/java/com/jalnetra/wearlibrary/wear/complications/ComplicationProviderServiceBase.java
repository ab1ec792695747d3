package com.jalnetra.wearlibrary.wear.complications;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;

import com.jalnetra.wearmessages.MessagesApi;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;
import com.jalnetra.wearmessages.WearActivity;

import java.util.List;

/**
 * A complication showing what the watch last received from the phone: the number of unread
 * conversations, or with the identifier "LAST_CONVERSATION_COMPLICATION" the name of the
 * conversation with the newest message. A tap opens the conversation list.
 */
public abstract class ComplicationProviderServiceBase extends ComplicationProviderService {

    /**
     * The identifier that picks what this provider shows.
     */
    protected abstract String getComplication();

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        List<Conversation> conversations = MessagesApi.getInstance().getKnownConversations();
        String text = null;
        if (conversations != null) {
            text = "LAST_CONVERSATION_COMPLICATION".equals(getComplication()) ? getLastConversationName(conversations) : String.valueOf(countUnread(conversations));
        }
        if (text == null) {
            manager.updateComplicationData(complicationId, new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA).build());
            return;
        }
        manager.updateComplicationData(complicationId, new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                .setShortText(ComplicationText.plainText(text))
                .setTapAction(PendingIntent.getActivity(this, 0, new Intent(this, WearActivity.class), 0))
                .build());
    }

    /**
     * Conversations with at least one unread message.
     */
    private static int countUnread(List<Conversation> conversations) {
        int count = 0;
        for (Conversation conversation : conversations) {
            for (ConversationMessage message : conversation.messages) {
                if (!message.read) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * The name of the conversation whose last message is the newest, or null when none has
     * messages.
     */
    private static String getLastConversationName(List<Conversation> conversations) {
        Conversation last = null;
        long lastDate = 0;
        for (Conversation conversation : conversations) {
            if (conversation.messages.size() > 0) {
                long date = conversation.messages.get(conversation.messages.size() - 1).date;
                if (last == null || date > lastDate) {
                    last = conversation;
                    lastDate = date;
                }
            }
        }
        return last == null ? null : last.name;
    }
}
