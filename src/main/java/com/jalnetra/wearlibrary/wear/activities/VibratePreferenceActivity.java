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
     * The patterns offered, in the order of R.array.wear_ui_vibrate_patterns, in the format of
     * VibrationAndSound: "default", "" for off, or durations in ms separated by commas, pause and
     * vibration taking turns from a first pause.
     */
    private static final String[] PATTERNS = {"default", "", "0,150", "0,600", "0,200,150,200",
            "0,150,100,150,100,150"};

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
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.wear_ui_vibrate_patterns)));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(Arrays.asList(PATTERNS).indexOf(getIntent().getStringExtra(EXTRA_PATTERN)), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY))
                    .putExtra(EXTRA_PATTERN, PATTERNS[position]));
            finish();
        });
        setContentView(list);
    }
}
