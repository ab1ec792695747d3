package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnetra.wearmessages.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a notification sound from a list, then its volume. The result holds both
 * values and the two settings keys it was started with.
 */
public class SoundPreferenceActivity extends Activity {

    private static final String EXTRA_RESOURCE_KEY = "EXTRA_RESOURCE_KEY";
    private static final String EXTRA_RESOURCE = "EXTRA_RESOURCE";
    private static final String EXTRA_VOLUME_KEY = "EXTRA_VOLUME_KEY";
    private static final String EXTRA_VOLUME = "EXTRA_VOLUME";

    /**
     * Sound values in the format of VibrationAndSound, besides the Uri strings of the device's
     * notification sounds.
     */
    private static final String DEFAULT = "default";
    private static final String SILENT = "";

    /**
     * The volumes offered, in the format of VibrationAndSound: "default", or a percentage.
     */
    private static final List<String> VOLUMES = Arrays.asList(DEFAULT, "25", "50", "75", "100");

    private ListView list;
    private List<String> values;
    private String resource;

    /**
     * Starts the chooser for a result; the current values are checked in the lists.
     */
    public static void show(Activity activity, int requestCode, String resourceKey, String volumeKey,
                            String currentResource, String currentVolume) {
        activity.startActivityForResult(new Intent(activity, SoundPreferenceActivity.class)
                .putExtra(EXTRA_RESOURCE_KEY, resourceKey)
                .putExtra(EXTRA_VOLUME_KEY, volumeKey)
                .putExtra(EXTRA_RESOURCE, currentResource)
                .putExtra(EXTRA_VOLUME, currentVolume), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>(Arrays.asList(getString(R.string.wear_ui_default),
                getString(R.string.wear_ui_sound_silent)));
        List<String> sounds = new ArrayList<>(Arrays.asList(DEFAULT, SILENT));
        RingtoneManager ringtones = new RingtoneManager(this);
        ringtones.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtones.getCursor();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            sounds.add(ringtones.getRingtoneUri(cursor.getPosition()).toString());
        }

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener((parent, view, position, id) -> onChoice(values.get(position)));
        setContentView(list);
        showChoices(names, sounds, getIntent().getStringExtra(EXTRA_RESOURCE));
    }

    private void showChoices(List<String> names, List<String> values, String current) {
        this.values = values;
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(values.indexOf(current), true);
    }

    /**
     * A sound leads on to the volumes, except silence, which keeps the current volume.
     */
    private void onChoice(String value) {
        if (resource != null) {
            returnResult(resource, value);
        } else if (SILENT.equals(value)) {
            returnResult(value, getIntent().getStringExtra(EXTRA_VOLUME));
        } else {
            resource = value;
            List<String> names = new ArrayList<>();
            names.add(getString(R.string.wear_ui_default));
            for (String volume : VOLUMES.subList(1, VOLUMES.size())) {
                names.add(getString(R.string.wear_ui_volume_percent, volume));
            }
            showChoices(names, VOLUMES, getIntent().getStringExtra(EXTRA_VOLUME));
        }
    }

    private void returnResult(String resource, String volume) {
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_RESOURCE_KEY, getIntent().getStringExtra(EXTRA_RESOURCE_KEY))
                .putExtra(EXTRA_RESOURCE, resource)
                .putExtra(EXTRA_VOLUME_KEY, getIntent().getStringExtra(EXTRA_VOLUME_KEY))
                .putExtra(EXTRA_VOLUME, volume));
        finish();
    }
}
