/*
 * Notification settings screen for one conversation, which travels in the start intent.
 * getPreferences builds eight rows: vibration and sound at three scopes each (this sender, this
 * account type, all conversations), plus hide and restore. onPreferenceClick dispatches on the row
 * key. Vibration and sound rows open a picker activity seeded with the stored value. The picker's
 * result returns through onActivityResult, which writes it back with setStringPreference. Hide and
 * restore call MessagesApi after a delayed overlay action and then close the screen.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.annotation.NonNull;

import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.SoundPreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.VibratePreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@ClassMetadata(clazz = 2285562864857614629L,container = 2285562864857614629L,user = true)
public class ConversationNotificationSettingsActivity extends WearPreferencesActivityBase {

	/**
	 * Extra key under which getStartIntent stores the conversation and getConversation reads it
	 * back.
	 */
	@FieldMetadata(field = -5441800599630791343L)
	private static final String EXTRA_CONVERSATION = "EXTRA_CONVERSATION";

	/**
	 * Request codes passed to the pickers; onActivityResult matches on them to know which result
	 * extras to read, so the two values must stay distinct.
	 */
	@FieldMetadata(field = 3514798224046443488L)
	private static final int REQUEST_SOUND = 1039;

	@FieldMetadata(field = 7589697016896700875L)
	private static final int REQUEST_VIBRATE_PATTERN = 3324;

	public static PendingIntent getStartPendingIntent (Context context, Conversation conversation){
		// random request code so pending intents for different conversations don't replace each other
		return PendingIntent.getActivity(context, new Random().nextInt(), getStartIntent(context, conversation), 0);
	}

	public static void show (Context context, Conversation conversation){
		context.startActivity(getStartIntent(context, conversation));
	}

	@NonNull
	private static Intent getStartIntent(Context context, Conversation conversation) {
		Intent intent = new Intent(context, ConversationNotificationSettingsActivity.class);
		IntentHelper.putExtra(intent, EXTRA_CONVERSATION, conversation);
		return intent;
	}

	/**
	 * Rereads the conversation from the start intent on every call instead of caching it; callers
	 * dereference the result, so the activity expects to be started through getStartIntent.
	 */
	private Conversation getConversation(){
		return (Conversation) IntentHelper.getObject(getIntent(), EXTRA_CONVERSATION);
	}

	@Override
	protected List<Preference> getPreferences() {
		Analytics.logPageView(this, "Messages", "Show notification settings");

		final Conversation conversation = getConversation();

		// The keys set below are the strings onPreferenceClick compares against; changing a key in
		// one place but not the other leaves that row doing nothing when tapped.
		List<Preference> result = new ArrayList<>();

		{
			Preference vibrate = new Preference(this);
			vibrate.setKey("vibrate_sender_conversations");
			// The three vibration rows share a title and icon, so the summary tells them apart:
			// the conversation name, the account type, or the no-argument "all" string.
			vibrate.setSummary(getString(R.string.notification_message_from, conversation.name));
			vibrate.setTitle(R.string.notification_vibration);
			vibrate.setIcon(R.drawable.action_vibrate2);
			result.add(vibrate);
		}

		{
			Preference vibrate = new Preference(this);
			vibrate.setKey("vibrate_type_conversations");
			vibrate.setSummary(getString(R.string.notification_message_type, conversation.account.type));
			vibrate.setTitle(R.string.notification_vibration);
			vibrate.setIcon(R.drawable.action_vibrate2);
			result.add(vibrate);
		}

		{
			Preference vibrate = new Preference(this);
			vibrate.setKey("vibrate_all_conversations");
			vibrate.setSummary(getString(R.string.notification_message_all));
			vibrate.setTitle(R.string.notification_vibration);
			vibrate.setIcon(R.drawable.action_vibrate2);
			result.add(vibrate);
		}

		{
			// Sound rows follow the same three-scope layout as the vibration rows above.
			Preference sound = new Preference(this);
			sound.setKey("sound_sender_conversations");
			sound.setSummary(getString(R.string.notification_message_from, conversation.name));
			sound.setTitle(R.string.notification_sound);
			sound.setIcon(R.drawable.action_sound);
			result.add(sound);
		}

		{
			Preference sound = new Preference(this);
			sound.setKey("sound_type_conversations");
			sound.setSummary(getString(R.string.notification_message_type, conversation.account.type));
			sound.setTitle(R.string.notification_sound);
			sound.setIcon(R.drawable.action_sound);
			result.add(sound);
		}

		{
			Preference sound = new Preference(this);
			sound.setKey("sound_all_conversations");
			sound.setSummary(getString(R.string.notification_message_all));
			sound.setTitle(R.string.notification_sound);
			sound.setIcon(R.drawable.action_sound);
			result.add(sound);
		}

		{
			Preference hide = new Preference(this);
			hide.setKey("hide_conversation");
			hide.setTitle(R.string.hide_conversation);
			hide.setIcon(R.drawable.action_hide);
			result.add(hide);
		}

		{
			Preference restore = new Preference(this);
			restore.setKey("restore_conversations");
			restore.setTitle(R.string.restore_hidden_conversations);
			restore.setIcon(R.drawable.action_replay);
			result.add(restore);
		}

		return result;
	}

	@Override
	protected void onPreferenceClick(Preference preference) {
		// Vibration rows differ only in which Settings key they use: per conversation, per account
		// type, or global. The picker gets that key plus the current value, falling back to
		// "default" when nothing is stored.
		if ("vibrate_sender_conversations".equals(preference.getKey())){
			Conversation conversation = getConversation();
			String pref = Settings.vibrateConversationCardPatternKey(this, conversation);
			VibratePreferenceActivity.show(this, REQUEST_VIBRATE_PATTERN, pref, getPrefs().getString(pref, "default"));
		}

		else if ("vibrate_type_conversations".equals(preference.getKey())){
			Conversation conversation = getConversation();
			String pref = Settings.vibrateTypeCardPatternKey(this, conversation);
			VibratePreferenceActivity.show(this, REQUEST_VIBRATE_PATTERN, pref, getPrefs().getString(pref, "default"));
		}

		else if ("vibrate_all_conversations".equals(preference.getKey())){
			String pref = Settings.vibrateCardPatternKey(this);
			VibratePreferenceActivity.show(this, REQUEST_VIBRATE_PATTERN, pref, getPrefs().getString(pref, "default"));
		}

		else if ("sound_sender_conversations".equals(preference.getKey())){
			// Sound is stored as two preferences, resource and volume, each with its own scoped
			// key and each defaulting to "default" before being passed to the picker.
			Conversation conversation = getConversation();
			String prefResource = Settings.soundResourceConversationCardKey(this, conversation);
			String prefVolume = Settings.soundVolumeConversationCardKey(this, conversation);
			SoundPreferenceActivity.show(
					this,
					REQUEST_SOUND,
					prefResource,
					prefVolume,
					getPrefs().getString(prefResource, "default"),
					getPrefs().getString(prefVolume, "default")
			);
		}

		else if ("sound_type_conversations".equals(preference.getKey())){
			Conversation conversation = getConversation();
			String prefResource = Settings.soundResourceTypeCardKey(this, conversation);
			String prefVolume = Settings.soundVolumeTypeCardKey(this, conversation);
			SoundPreferenceActivity.show(
					this,
					REQUEST_SOUND,
					prefResource,
					prefVolume,
					getPrefs().getString(prefResource, "default"),
					getPrefs().getString(prefVolume, "default")
			);
		}

		else if ("sound_all_conversations".equals(preference.getKey())){
			String prefResource = Settings.soundResourceCardKey(this);
			String prefVolume = Settings.soundVolumeCardKey(this);
			SoundPreferenceActivity.show(
					this,
					REQUEST_SOUND,
					prefResource,
					prefVolume,
					getPrefs().getString(prefResource, "default"),
					getPrefs().getString(prefVolume, "default")
			);
		}

		else if ("hide_conversation".equals(preference.getKey())){
			// The hide happens only when the overlay's delayed action fires after 2000 ms. The
			// runnable rereads the conversation from the intent at that point and then finishes
			// the activity.
			OverlayActionAnimation.showDelayedAction(
					getApplicationContext(),
					R.drawable.action_cancel,
					R.string.hiding,
					2000,
					new Runnable() {
						@Override
						public void run() {
							MessagesApi.getInstance().hideConversation(getConversation());
							finish();
						}
					});
		}

		else if ("restore_conversations".equals(preference.getKey())){
			// Unlike hide, restore does not use this screen's conversation; it brings back every
			// hidden conversation through MessagesApi.
			OverlayActionAnimation.showDelayedAction(
					getApplicationContext(),
					R.drawable.action_cancel,
					R.string.restoring,
					2000,
					new Runnable() {
						@Override
						public void run() {
							MessagesApi.getInstance().restoreHiddenConversations();
							finish();
						}
					});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK writes anything, so a cancelled picker leaves preferences unchanged. The
		// key comes back in the result rather than being remembered here, which lets one branch
		// serve all three vibration scopes.
		if (requestCode == REQUEST_VIBRATE_PATTERN && resultCode == Activity.RESULT_OK){
			setStringPreference(data.getStringExtra("EXTRA_KEY"), data.getStringExtra("EXTRA_PATTERN"));
		}

		if (requestCode == REQUEST_SOUND && resultCode == Activity.RESULT_OK){
			// A sound result carries two key/value pairs, resource and volume, written as two
			// separate preferences.
			setStringPreference(data.getStringExtra("EXTRA_RESOURCE_KEY"), data.getStringExtra("EXTRA_RESOURCE"));
			setStringPreference(data.getStringExtra("EXTRA_VOLUME_KEY"), data.getStringExtra("EXTRA_VOLUME"));
		}

	}
}
