/*
 * Turns the notifications of one external messaging app, identified by its package name, into a
 * stored message account. onPhoneNotificationAdded reads each notification and keeps its reply
 * action and the notification itself under an address built from the app id and the sender. It
 * then appends any new message to a conversation map that is persisted under keys ending in the
 * app id. Reads, removals, hiding and outgoing replies all edit that map or its companion id sets
 * and then save them. Replies are sent through the stored reply action, so a conversation can only
 * be answered after a notification with a usable action has arrived since this object was created.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.util.PersistantData;
import com.jalnetra.util.TextToHyperText;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearlibrary.phone.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.util.ModalDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ExternalAppAccountProvider implements MessagesApi.AccountProvider {

	private final Context context;
	private final MessagesApi messagesApi;

	private Set<String> removedMessageIds = new HashSet<String>();
	private Set<String> hiddenConversationIds = new HashSet<String>();

	private final String appId;

	private final String type;

	/**
	 * Keyed by address. For conversations created here, the address is also the conversation id
	 * and photo id.
	 */
	private Map<String, MessagesApi.Conversation> conversations;

	/**
	 * Latest reply action per address. This map is never persisted, so it starts empty on each
	 * construction.
	 */
	private Map<String, NotificationCompat.Action> conversationReplyActions;
	/**
	 * Per-sender fallback caches, used only for the two package ids handled in
	 * validateReplyAction.
	 */
	private Map<String, NotificationCompat.Action> whatsappReplyActions;
	private Map<String, NotificationCompat.Action> viberReplyActions;

	/**
	 * Latest notification per address, read back by loadPhoto to get the sender's picture.
	 */
	private Map<String, StatusBarNotification> conversationNotifications = new HashMap<String, StatusBarNotification>();

	/**
	 * Sender names whose last media notification was kept. Their next media notification is
	 * dropped and the name is taken out again.
	 */
	private List<String> whatsappMediaAdresses = new ArrayList<String>();

	private MessagesApi.ConversationAccount account;

	public ExternalAppAccountProvider(Context context, MessagesApi messagesApi, String type, MessagesApi.ConversationAccount account, String appId) {
		this.context = context;
		this.messagesApi = messagesApi;
		this.appId = appId;
		this.type = type;
		this.account = account;
		// When no account is passed in, one is created with the key "EXTERNAL_" plus the type, so
		// instances of the same type share that key.
		if (this.account == null) {
			this.account = messagesApi.createAccount(context.getString(R.string.my_account, type), "EXTERNAL_" + type, type);
		}
		// These three keys must match the ones used by the save methods below, or saved state will
		// not be found.
		conversations = PersistantData.load(context, "Conversations_" + appId, new HashMap<String, MessagesApi.Conversation>());
		removedMessageIds = PersistantData.load(context, "Conversations_RemovedMessageIds_" + appId, new HashSet<String>());
		hiddenConversationIds = PersistantData.load(context, "Conversations_HiddenConversationIds_" + appId, new HashSet<String>());

		conversationReplyActions = new HashMap<String, NotificationCompat.Action>();
		whatsappReplyActions = new HashMap<String, NotificationCompat.Action>();
		viberReplyActions = new HashMap<String, NotificationCompat.Action>();
	}

	/**
	 * Reports whether the package is installed. getPackageInfo throws NameNotFoundException for an
	 * unknown package, which maps to false.
	 */
	public static boolean isSupported(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public MessagesApi.ConversationAccount getConversationAccount() {
		return account;
	}

	@Override
	public void onAddAccount(final Activity parent) {
		// With notification access already connected, the account is authorized at once. Otherwise
		// the user is asked to enable access first.
		if (NotificationsMonitor.isConnected()) {
			messagesApi.onAuthorizedAccount(this);
		} else {
			(new ModalDialog() {
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					return new AlertDialog.Builder(parent)
							.setTitle(context.getString(R.string.enable_app, type))
							.setMessage(context.getString(R.string.enable_app_text, context.getString(R.string.app_name), type))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// OK opens the settings page and reports the account
											// as authorized right away, without checking that
											// access was actually granted.
											NotificationsMonitor.showSettingsPage(context);
											messagesApi.onAuthorizedAccount(ExternalAppAccountProvider.this);
										}
									})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do Nothing
								}
							}).create();
				}
			}).show(parent);
		}
	}


	@Override
	public ArrayList<MessagesApi.Conversation> reloadConversations(boolean forceReload) throws IOException {
		ArrayList<MessagesApi.Conversation> result = new ArrayList<MessagesApi.Conversation>();
		for (MessagesApi.Conversation conversation : conversations.values()) {
			if (!hiddenConversationIds.contains(conversation.id)) {
				// canReply is recomputed on every reload, so it turns true once a notification
				// with a reply action has been seen for that address.
				conversation.canReply = conversationReplyActions.containsKey(conversation.address);
				result.add(conversation);
			}

		}

		return result;
	}

	@Override
	public void startListening() {
		NotificationsMonitor.ensureNotificationsMonitorRunning(context);
	}

	@Override
	public boolean markMessagesAsRead(List<String> messageIds) {
		boolean dirty = false;
		// Only messages that change from unread to read set dirty. The result is true only if at
		// least one changed, and the save happens only then.
		Set<String> ids = new HashSet<String>(messageIds);
		for (MessagesApi.Conversation conversation : conversations.values()) {
			for (MessagesApi.ConversationMessage message : conversation.messages) {
				if (!message.read && ids.contains(message.id)) {
					message.read = true;
					dirty = true;
				}
			}
		}
		if (dirty) {
			saveConversations();
		}
		return dirty;
	}

	@Override
	public void removeMessages(List<String> ids) {
		removedMessageIds.addAll(ids);

		// Only the conversation containing the first id is cleaned up
		MessagesApi.Conversation conversation = findConversationFromRemovedIds(ids.get(0));
		// The copy is edited while the original is iterated, which avoids modifying the list being
		// looped over. It is filtered against the whole accumulated set, so ids removed earlier
		// are dropped too.
		ArrayList<MessagesApi.ConversationMessage> messages = new ArrayList<MessagesApi.ConversationMessage>(conversation.messages);
		for (MessagesApi.ConversationMessage message : conversation.messages) {
			if (removedMessageIds.contains(message.id)) {
				messages.remove(message);
			}
		}
		conversation.messages = messages;
		// After removal the snippet follows the new last message, or becomes empty if none is
		// left.
		refreshConversationSnippet(conversation);
		saveConversations();
		saveRemovedMessageIds();
	}

	@Override
	public void hideConversation(String conversationId) {
		// The id is persisted and then filtered out in reloadConversations. It is not deleted from
		// the conversation map.
		hiddenConversationIds.add(conversationId);
		saveHiddenConversationIds();
		MessagesApi.getInstance().reloadConversations();
	}

	@Override
	public void restoreHiddenConversations() {
		hiddenConversationIds.clear();
		saveHiddenConversationIds();
		MessagesApi.getInstance().reloadConversations();
	}

	private MessagesApi.Conversation findConversationFromRemovedIds(String messageId) {
		for (MessagesApi.Conversation conversation : conversations.values()) {
			for (MessagesApi.ConversationMessage message : conversation.messages) {
				if (message.id.equals(messageId)) {
					return conversation;
				}
			}
		}
		return null;
	}

	private void refreshConversationSnippet(MessagesApi.Conversation conversation) {
		if (conversation.messages.size() > 0) {
			MessagesApi.ConversationMessage lastMessage = conversation.messages.get(conversation.messages.size() - 1);
			TextToHyperText textToHyperText = new TextToHyperText(lastMessage.message);
			conversation.snippet = textToHyperText.getSnippet();
		} else {
			conversation.snippet = "";
		}
	}

	@Override
	public void sendMessage(String conversationId, String address, MessagesApi.ConversationMessage message, byte[] sharedFile) throws IOException, PhoneActions.PhoneActionException {
		if (!ConnectivityStatus.isNetworkConnected(context)) {
			throw new PhoneActions.PhoneActionException(R.string.sending_failed_not_connected);
		}
		// The address has the form "App_" + appId + "_" + sender, so a reply is possible only if
		// onPhoneNotificationAdded stored an action under exactly that string. Without one, an
		// IOException is thrown.
		if(conversationReplyActions.containsKey(address)) {
			NotificationCompat.Action replyAction = conversationReplyActions.get(address);
			AppNotificationHelper.sendMessageReply(context, replyAction, message.message);
			// Only the first conversation whose id matches is updated. If none matches, the reply
			// is still sent but nothing is stored.
			for (MessagesApi.Conversation conversation : conversations.values()) {
				if (conversation.id.equals(conversationId)) {
					addMessage(conversation, message);
					TextToHyperText textToHyperText = new TextToHyperText(message.message);
					conversation.snippet = context.getString(R.string.me_snippet, textToHyperText.getSnippet());
					saveConversations();
					break;
				}
			}
		} else {
			throw new IOException();
		}
	}

	private void addMessage(MessagesApi.Conversation conversation, MessagesApi.ConversationMessage message) {
		conversation.messages.add(message);
		// Drops the oldest messages first. For example, with a limit of 50 and 51 messages after
		// adding, index 0 is removed once.
		while (conversation.messages.size() > AppSettings.messagesPerConversation(context)) {
			conversation.messages.remove(0);
		}
	}

	@Override
	public void removePhoneNotifications() {
		if (AppSettings.syncNotifications(context)) {
			NotificationsMonitor.removeNotifications(appId);
		}

	}

	@Override
	public void onPhoneNotificationRemoved(StatusBarNotification sbn) {
		if (AppSettings.syncNotifications(context)) {
			if (AppNotificationHelper.isFromApp(sbn, appId)) {
				// Clears this account's watch notifications, then marks read every stored
				// conversation whose name equals the sender taken from the removed notification.
				messagesApi.removeWatchNotifications(account.id);
				String name = AppNotificationHelper.getAppMessageFrom(sbn);
				markMessageAsRead(name);
			}
		}
	}

	private void markMessageAsRead(String name){
		// Matches by display name rather than address. There is no break, so every conversation
		// with that name is processed, and each changed one is saved and reloaded.
		for ( MessagesApi.Conversation conversation : conversations.values() ) {
			if(conversation.name.equals(name)) {
				boolean dirty = false;
				for (MessagesApi.ConversationMessage message : conversation.messages) {
					if(!message.read) {
						message.read = true;
						dirty = true;
					}
				}
				if(dirty) {
					saveConversations();
					messagesApi.reloadConversations();
				}
			}
		}
	}

	@Override
	public void onPhoneNotificationAdded(StatusBarNotification sbn) {
		if (AppNotificationHelper.isFromApp(sbn, appId)) {
			String from = AppNotificationHelper.getAppMessageFrom(sbn);
			if (from != null) {

				String text = AppNotificationHelper.getAppMessageText(sbn);
				boolean isMMS = AppNotificationHelper.isImage(sbn);
				boolean isVideo = AppNotificationHelper.isVideo(sbn);
				NotificationCompat.Action action = AppNotificationHelper.getAppMessageReplyAction(sbn);
				// May replace a missing action with a cached one for the same sender before the
				// checks below.
				action = validateReplyAction(appId, action, from);
				boolean isBigPicture = AppNotificationHelper.isBigPicture(sbn);
				boolean isMuted = AppNotificationHelper.isMuted(sbn);

				// All three must hold: a non-empty sender, a reply action and non-empty text. For
				// an app id "x" and sender "Ann", the address is "App_x_Ann".
				if (from.length() > 0 && action != null && text.length() != 0) {
					String address = "App_" + appId + "_" + from;
					conversationReplyActions.put(address, action);
					conversationNotifications.put(address, sbn);
					// Big-picture notifications still refresh the reply action and stored
					// notification but add no message.
					if(!isBigPicture) {
						addMessageIfNew(address, from, AppNotificationHelper.getMessageDate(sbn), text, isMMS, isVideo, isMuted);
					}
				}
			}
		}
	}

	private NotificationCompat.Action validateReplyAction(String appId, NotificationCompat.Action action, String from) {
		// For the two listed package ids, and only when the matching up-to-date check passes, a
		// non-null action is cached per sender and a null action is replaced by that sender's
		// cached one. Any other app id gets the action back unchanged.
		switch (appId){
			case "com.whatsapp":
				if (MessagesHelpers.isWhatsAppUpToDate(context)) {
					if (action != null) {
						whatsappReplyActions.put(from, action);
					} else {
						action = whatsappReplyActions.get(from);
					}
				}
				break;

			case "com.viber.voip":
				if (MessagesHelpers.isViberUpToDate(context)) {
					if (action != null) {
						viberReplyActions.put(from, action);
					} else {
						action = viberReplyActions.get(from);
					}
				}
				break;
		}

		return action;
	}

	@Override
	public byte[] loadPhoto(String address, String photoId) {
		StatusBarNotification statusBarNotification = conversationNotifications.get(address);
		if (statusBarNotification != null) {
			byte[] photo = AppNotificationHelper.getAppMessageProfilePhoto(statusBarNotification);
			if(photo != null)
				return photo;
		}
		return null;
	}

	@Override
	public MessagesApi.ConversationMultimediaMessage loadMultimediaMessage(String messageId, int width, int height) throws IOException {
		MessagesApi.ConversationMessage message = getMessage(messageId);
		// getMessage returns null when no stored message has that id. The value 1000 * 30, that is
		// 30000, is passed through as is.
		return AppNotificationHelper.findImage(context, message, width, height, 1000 * 30);
	}

	private MessagesApi.ConversationMessage getMessage(String messageId) {
		for (MessagesApi.Conversation conversation: conversations.values()) {
			for (MessagesApi.ConversationMessage message : conversation.messages) {
				if (message.id.equals(messageId)) {
					return message;
				}
			}
		}
		return null;
	}

	@Override
	public byte[] loadMyPhoto() {
		return null;
	}

	private void addMessageIfNew(final String address, String name, long date, final String messageText, boolean isMMS, boolean isVideo, boolean isMuted) {
		MessagesApi.Conversation conversation = conversations.get(address);

		// Every second media notification from the same sender is skipped
		if(isMMS || isVideo) {
			// Media toggling, traced for sender "Ann": her first image adds "Ann" and is stored,
			// her second removes "Ann" and returns early, and her third is stored again. The check
			// uses the name, not the address.
			boolean expectedMMSContains = false;
			if (whatsappMediaAdresses.contains(name)) {
				expectedMMSContains = true;
			}
			if (expectedMMSContains) {
				whatsappMediaAdresses.remove(name);
				return;
			} else {
				whatsappMediaAdresses.add(name);
			}
		}

		// A new conversation uses the address as its id and photo id, so loadPhoto later receives
		// the address as its key.
		if (conversation == null) {
			conversation = new MessagesApi.Conversation();
			conversations.put(address, conversation);
			conversation.account = account;
			conversation.address = address;
			conversation.name = name;
			conversation.id = address;
			conversation.photoId = address;
		}

		conversation.isMuted = isMuted;

		TextToHyperText textToHyperText = new TextToHyperText(messageText);
		String message = textToHyperText.getHyperText();
		MessagesApi.ConversationMessage lastMessage = null;
		if (conversation.messages.size() > 0) {
			lastMessage = conversation.messages.get(conversation.messages.size() - 1);
		}
		// Duplicate check against the last message only. With a last message of date 1000 and text
		// "hi": a new date of 1000 is skipped; date 2000 with "hi" is skipped unless it is media;
		// date 2000 with "hello" is added.
		if (lastMessage == null || (lastMessage.date != date && (isMMS || !lastMessage.message.equals(message)))) {
			conversation.snippet = textToHyperText.getSnippet();
			MessagesApi.ConversationMessage conversationMessage = new MessagesApi.ConversationMessage();
			addMessage(conversation, conversationMessage);
			conversationMessage.date = date;
			conversationMessage.fromMe = false;
			// The id is the decimal string of a random int and is not derived from the
			// notification.
			conversationMessage.id = "" + new Random().nextInt();
			// Media messages carry a marker prefix ahead of the text so readers can tell video,
			// image and plain text apart.
			if (!isMMS && !isVideo) {
				conversationMessage.message = message;
			} else if(isVideo) {
				conversationMessage.message = "$$video$$ " + message;
			} else {
				conversationMessage.message = "$$mms$$ " + message;
			}

			saveConversations();

			// Reload is triggered only when a message was actually added.
			messagesApi.reloadConversations(this);
		}

	}

	@Override
	public void shutdown() {
	}

	@Override
	public void openConversationOnPhone(String id) {
		// The conversation id is ignored. The app's launcher activity is opened once the user is
		// present, and nothing happens if the package has no launch intent.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
		if (intent != null) {
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
		}
	}

	private void saveHiddenConversationIds() {
		PersistantData.save(context, "Conversations_HiddenConversationIds_" + appId, hiddenConversationIds);
	}

	private void saveConversations() {
		PersistantData.save(context, "Conversations_" + appId, conversations);
	}

	private void saveRemovedMessageIds() {
		PersistantData.save(context, "Conversations_RemovedMessageIds_" + appId, removedMessageIds);
	}

}
