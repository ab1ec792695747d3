/*
 * Posts, replaces and cancels watch notifications for message conversations. updateNotifications
 * matches the conversation lists from before and after a refresh by id. It cancels notifications
 * for conversations where every message is read. For a conversation whose messages changed and
 * whose newest incoming message is new, it hands the unread tail to add, unless cards are off or
 * that conversation is open. add builds either a Wear 2 messaging notification or an older
 * multi-page card and posts it under an id derived from the conversation id. remove uses the same
 * derivation, so the two must stay in step.
 */
package com.jalnetra.wearmessages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.jalnetra.util.BitmapHelper;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.CardBuilder;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ClassMetadata(clazz = 2851824437411059776L, user = true, container = 2851824437411059776L)
public class MessageNotifications
{
   @MethodMetadata(method = 2501707796127737073L)
   public MessageNotifications()
   {
   }



   @MethodMetadata(method = -21197991980072535L)
   public static void updateNotifications(Context context, List<Conversation> conversationsBefore, final List<Conversation> conversationsAfter)
   {
      // A null earlier list is treated as empty.
      if (conversationsBefore == null)
      {
         conversationsBefore = new ArrayList<>();
      }

      // With no earlier state, only a list of exactly one conversation goes on; an empty list or
      // several conversations post and cancel nothing.
      if (conversationsBefore.size() == 0)
      {
         if (conversationsAfter.size() != 1)
         {
            return;
         }
      }

      // Indexes the earlier list by id; with duplicate ids the later entry wins.
      Map<String, Conversation> before = new HashMap<>();
      for (Conversation next : conversationsBefore)
      {
         before.put(next.id, next);
      }

      for (final Conversation next : conversationsAfter)
      {
         // A conversation with no messages starts as not all read, so it is never cancelled here;
         // one unread message also blocks cancelling.
         boolean allRead = next.messages.size() > 0;

         for (ConversationMessage nextMessage : next.messages)
         {
            if (!nextMessage.read)
            {
               allRead = false;
               break;
            }
         }

         if (allRead)
         {
            // Cancelling does not end this pass. The conversation still goes through the checks
            // below, but with every message read its newMessages list is empty, so add posts
            // nothing.
            remove(context, next.id);
         }

         String oldLastId = "";
         boolean hasNewLast = true;
         boolean hasAnyChange = true;

         // A conversation missing from the earlier list, or one that had no messages, keeps both
         // flags true and counts as new.
         Conversation old = before.get(next.id);

         if (old == null || old.messages.size() == 0)
         {
            hasNewLast = true;
            hasAnyChange = true;
         }
         else
         {
            // Walks backwards to the newest message not sent by me in the old list. If there is
            // none, oldLastId keeps its initial value.
            for (int index = old.messages.size() - 1; index >= 0; --index)
            {
               ConversationMessage nextMessage = old.messages.get(index);
               if (nextMessage.fromMe)
               {
                  continue;
               }
               else
               {
                  oldLastId = old.messages.get(index).id;
                  break;
               }
            }

            // hasNewLast is true only when the newest incoming message in the new list has another
            // id than the old one. Example: old incoming ends with a1; new list [a1, mine, a2]
            // gives a2, so true. If only my own messages were added, it is still a1, so false.
            // With no incoming messages at all, it stays false.
            hasNewLast = false;
            for (int index = next.messages.size() - 1; index >= 0; --index)
            {
               ConversationMessage nextMessage = next.messages.get(index);
               if (nextMessage.fromMe)
               {
                  continue;
               }
               else
               {
                  hasNewLast = !oldLastId.equals(next.messages.get(index).id);
                  break;
               }
            }

            // Any change counts: a different length, or any position with a different id or read
            // flag. For example, the same ids with one message turned read is a change.
            if (old.messages.size() != next.messages.size())
            {
               hasAnyChange = true;
            }
            else
            {
               hasAnyChange = false;
               for (int index = 0; index < old.messages.size(); ++index)
               {
                  if (!old.messages.get(index).id.equals(next.messages.get(index).id) || old.messages.get(index).read != next.messages.get(index).read)
                  {
                     hasAnyChange = true;
                     break;
                  }
               }
            }
         }

         // Both flags are required, so a pure read-state change, or new messages of my own only,
         // posts nothing.
         if (!hasAnyChange || !hasNewLast)
         {
            continue;
         }

         if (!Settings.showCards(context))
         {
            continue;
         }

         // The user is already looking at this conversation, so no card is raised.
         if (ConversationActivity.isOpen(next.id))
         {
            continue;
         }

         final List<ConversationMessage> newMessages;

         {
            // Finds the first message that is neither read nor mine; newMessages runs from there
            // to the end. Example: [read, mine, unread, mine] gives index 2, so the last two
            // messages, including my trailing one. If no message qualifies, index ends at size and
            // the list is empty.
            int index = 0;
            for (index = 0; index < next.messages.size(); ++index)
            {
               ConversationMessage nextMessage = next.messages.get(index);

               if (nextMessage.read)
               {
                  continue;
               }

               if (nextMessage.fromMe)
               {
                  continue;
               }

               break;
            }
            // subList returns a view backed by next.messages; the same view is also captured by
            // the photo callback below.
            newMessages = next.messages.subList(index, next.messages.size());
         }

         // With a cached photo the card is posted once, vibrating unless the conversation is
         // muted. Without one it is posted silently at once, then posted again from the callback
         // under the same id, which replaces it and may vibrate.
         byte[] photo = MessagesApi.getInstance().getPhoto(next);
         if (photo != null)
         {
            add(context, photo, next, newMessages, !next.isMuted);
         }
         else
         {
            add(context, photo, next, newMessages, false);

            MessagesApi.getInstance().queryPhoto(next, new PhoneData.PhoneDataCallback<byte[]>()
            {

               @MethodMetadata(method = 3290961040113450060L)
               @Override
               public void onDataReceived(byte[] photo)
               {
                  // Reposts under the same notification id, replacing the silent card with one
                  // carrying the fetched photo and, unless muted, vibration.
                  add(context, photo, next, newMessages, !next.isMuted);
               }



               @MethodMetadata(method = -131405948097575452L)
               @Override
               public Context getContext()
               {
                  return context;
               }
            });
         }
      }

   }


   /**
    * Notification id is hashCode % 65000 + 2. Java's % keeps the sign, so ids fall between -64997
    * and 65001; for example, hashCode 130007 gives 7 + 2 = 9. It must match the id used in add.
    */
   @MethodMetadata(method = 727925407412599616L)
   public static void remove(Context context, String conversationId)
   {
      if (conversationId == null)
      {
         return;
      }

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel((conversationId.hashCode() % 65000) + 2);
   }


   @MethodMetadata(method = -1930060773614829691L)
   public static void removeAll(Context context)
   {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // cancelAll drops every notification this app has shown, not only conversation cards.
      notificationManager.cancelAll();
   }


   @MethodMetadata(method = -1210757581603865517L)
   public static void add(Context context, byte[] photo, Conversation conversation, List<ConversationMessage> newMessages, boolean allowVibration)
   {
      if (newMessages.size() == 0)
      {
         return;
      }

      ConversationMessage lastMessage = newMessages.get(newMessages.size() - 1);

      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "other");

      // Wear 2 path: a MessagingStyle holding only lastMessage, and an inline reply whose voice or
      // choice text arrives under Intent.EXTRA_TEXT at ConversationActivity in reply mode. Reply
      // choices come from settings, and generated replies are allowed.
      if (VersionHelper.isAndroidWear2(context))
      {
         PendingIntent viewPendingIntent = ConversationActivity.getStartPendingIntent(context, conversation, false);
         PendingIntent dismissalPendingIntent = MessageNotificationIntentService.getDismissedPendingIntent(context, conversation);

         PendingIntent replyIntent = ConversationActivity.getStartPendingIntent(context, conversation, true);
         NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.action_reply, context.getResources().getString(R.string.reply), replyIntent).extend(
            new NotificationCompat.Action.WearableExtender().setHintLaunchesActivity(true).setHintDisplayActionInline(true)).addRemoteInput(
               new RemoteInput.Builder(Intent.EXTRA_TEXT).setLabel(context.getResources().getString(R.string.reply_message, conversation.account.type)).setChoices(
                  Settings.getTextChoices(context).toArray(new CharSequence[0])).build()).setAllowGeneratedReplies(true).build();

         NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(context.getResources().getString(R.string.me)).addMessage(MessageToString.getText(context, lastMessage),
            lastMessage.date, conversation.name);

         builder.setDeleteIntent(dismissalPendingIntent)
            .setContentIntent(viewPendingIntent)
            .setLargeIcon(getLargeContactImage(context, photo, conversation))
            .setSmallIcon(R.drawable.ic_notification_2)
            .setColor(context.getResources().getColor(R.color.colorPrimaryDark))
            .setStyle(style)
            .extend(new WearableExtender().addAction(replyAction))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PRIVATE);

         // The theater-mode setting switches the category to alarm; otherwise the card is a plain
         // message.
         if (Settings.vibrateInTheaterMode(context))
         {
            builder.setCategory(Notification.CATEGORY_ALARM);
         }
         else
         {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
         }

         if (allowVibration)
         {
            setVibrationAndSound(context, conversation, builder);
         }
      }
      else
      {
         // Older path: every action becomes a wearable page button. Quick reply goes to the intent
         // service under EXTRA_VOICE_REPLY, and the call action is added only for the SMS account.
         PendingIntent viewPendingIntent = ConversationActivity.getStartPendingIntent(context, conversation, false);
         PendingIntent replyPendingIntent = ConversationActivity.getStartPendingIntent(context, conversation, true);
         PendingIntent quickReplyPendingIntent = MessageNotificationIntentService.getReplyPendingIntent(context, conversation);
         PendingIntent dismissalPendingIntent = MessageNotificationIntentService.getDismissedPendingIntent(context, conversation);
         PendingIntent settingsPendingIntent = ConversationNotificationSettingsActivity.getStartPendingIntent(context, conversation);
         PendingIntent callPendingIntent = MessageNotificationIntentService.getCallSenderPendingIntent(context, conversation);

         NotificationCompat.Action openAction = new NotificationCompat.Action.Builder(R.drawable.action_messages, context.getResources().getString(R.string.conversation_action), viewPendingIntent).build();

         NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.action_reply, context.getResources().getString(R.string.reply_action), replyPendingIntent).build();

         List<String> choices = Settings.getTextChoices(context);
         NotificationCompat.Action quickReplyAction = new NotificationCompat.Action.Builder(R.drawable.action_reply, context.getResources().getString(R.string.quick_reply_action), quickReplyPendingIntent).addRemoteInput(
            new RemoteInput.Builder(MessageNotificationIntentService.EXTRA_VOICE_REPLY).setLabel(context.getResources().getString(R.string.reply_action)).setChoices(choices.toArray(new CharSequence[choices.size()])).build()).build();

         NotificationCompat.Action settingsAction = new NotificationCompat.Action.Builder(R.drawable.action_vibrate, context.getResources().getString(R.string.notification_settings_action),
            settingsPendingIntent).build();

         NotificationCompat.Action callAction = new NotificationCompat.Action.Builder(R.drawable.action_call, context.getResources().getString(R.string.call_sender_action), callPendingIntent).build();

         CardBuilder cardBuilder = new CardBuilder(context);

         String order = Settings.getOrderOfConversation(context);

         ArrayList<ConversationMessage> sortedMessages = new ArrayList<>();
         sortedMessages.addAll(newMessages);
         // Only "newest" reverses the list so the newest message comes first; any other value
         // keeps list order.
         if (order.equals("newest"))
         {
            Collections.reverse(sortedMessages);
         }

         // For each message: sender line, its time as a title, the full hypertext
         // (Integer.MAX_VALUE sets no length limit) and a blank separator.
         for (ConversationMessage next : sortedMessages)
         {
            if (next.fromMe)
            {
               cardBuilder.appendText(context.getString(R.string.me), true);
            }
            else
            {
               cardBuilder.appendText(conversation.name, true);
            }

            cardBuilder.appendTitle(null, MessageToString.getTime(context, next));
            cardBuilder.appendHyperText(MessageToString.getHyperText(context, next), Integer.MAX_VALUE);
            cardBuilder.appendText("");
         }

         // A separate notification used only as an extra page in "combined" mode; it is never
         // posted on its own.
         Notification preWear2 = new NotificationCompat.Builder(context, "other").setStyle(cardBuilder.build()).build();

         WearableExtender wearableExtender = new WearableExtender();
         if (Settings.messagesInCardStyle(context).equals("combined"))
         {
            wearableExtender.addPage(preWear2);
         }

         wearableExtender.addAction(replyAction);
         wearableExtender.addAction(quickReplyAction);
         wearableExtender.addAction(openAction);
         wearableExtender.addAction(settingsAction);

         if (conversation.account.id.equals("SMS"))
         {
            wearableExtender.addAction(callAction);
         }

         builder.setDeleteIntent(dismissalPendingIntent)
            .extend(wearableExtender)
            .setLargeIcon(getLargeContactImage(context, photo, conversation))
            .setSmallIcon(R.mipmap.ic_launcher);

         // "conversation" shows every new message on the main card. Any other value shows only
         // lastMessage there; in "combined" mode the full list sits on the added page.
         if (Settings.messagesInCardStyle(context).equals("conversation"))
         {
            builder.setStyle(cardBuilder.build());
         }
         else
         {
            CardBuilder singleMessageCardBuilder = new CardBuilder(context);

            if (lastMessage.fromMe)
            {
               singleMessageCardBuilder.appendText(context.getString(R.string.me), true);
            }
            else
            {
               singleMessageCardBuilder.appendText(conversation.name, true);
            }

            singleMessageCardBuilder.appendTitle(null, MessageToString.getTime(context, lastMessage));
            singleMessageCardBuilder.appendHyperText(MessageToString.getHyperText(context, lastMessage), Integer.MAX_VALUE);

            builder.setStyle(singleMessageCardBuilder.build());
         }

         if (allowVibration)
         {
            setVibrationAndSound(context, conversation, builder);
         }
      }

      // failures while posting the notification are ignored
      try
      {
         // Same id formula as remove, so a later remove cancels this card and a repost replaces
         // it.
         notificationManager.notify((conversation.id.hashCode() % 65000) + 2, builder.build());
      }
      catch (RuntimeException e)
      {
         if (e.getMessage() != null)
         {
            if (e.getMessage().contains("bad array lengths"))
            {
               return;
            }
         }
      }
   }


   /**
    * The vibration pattern is set on the builder, but the sound plays right away, before the
    * notification is posted and even if posting fails.
    */
   @MethodMetadata(method = -834518199576936600L)
   private static void setVibrationAndSound(Context context, Conversation conversation, NotificationCompat.Builder builder)
   {
      VibrationAndSound.setCardVibratePattern(context, builder, Settings.vibratePattern(context, conversation));
      VibrationAndSound.playNotificationSound(context, Settings.soundResource(context, conversation), Settings.soundVolume(context, conversation));
   }


   /**
    * A null or empty photo falls back to a generated background in the primary dark colour with
    * the conversation name.
    */
   @MethodMetadata(method = -118979471946862923L)
   private static Bitmap getLargeContactImage(Context context, byte[] photo, Conversation conversation)
   {
      if (photo == null || photo.length <= 0)
      {
         return BitmapHelper.createContactCardBackground(context, context.getResources().getColor(R.color.colorPrimaryDark), conversation.name);
      }

      return BitmapHelper.createCardBackgound(photo);
   }
   @OnThrowToggle private static boolean $ON_THROW_TOGGLE;
   @OnEnterToggle private static boolean $ON_ENTER_TOGGLE;
   static {
      RT.onClassInit(MessageNotifications.class);
   }
}
