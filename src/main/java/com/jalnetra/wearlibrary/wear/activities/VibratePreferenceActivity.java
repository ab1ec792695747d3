package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnetra.wearmessages.R;

import java.util.Arrays;

/**
 * Lets the user pick a vibration pattern from a list. The result holds the chosen pattern and the
 * settings key it was started with.
 */
public class VibratePreferenceActivity extends Activity {

    private static final String EXTRA_KEY = "EXTRA_KEY";
    private static final String EXTRA_PATTERN = "EXTRA_PATTERN";

    /**
     * Starts the chooser for a result; currentValue is checked in the list.
     */
    public static void show(Activity activity, int requestCode, String key, String currentValue) {
        activity.startActivityForResult(new Intent(activity, VibratePreferenceActivity.class)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_PATTERN, currentValue), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The patterns offered, in the format of VibrationAndSound.
        final String[] patterns = getResources().getStringArray(R.array.vibrate_pattern_values);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.wear_ui_vibrate_patterns)));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(Arrays.asList(patterns).indexOf(getIntent().getStringExtra(EXTRA_PATTERN)), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY))
                    .putExtra(EXTRA_PATTERN, patterns[position]));
            finish();
        });
        setContentView(list);
    }
}
