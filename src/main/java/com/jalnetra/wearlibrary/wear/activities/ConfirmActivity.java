/*
 * Builds a confirmation screen in code, with no layout resource. show passes the title and message
 * string resource ids as extras and starts it for a result. onCreate reads them back into text
 * views above the two buttons, all wrapped in a scroll view.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Asks the user to confirm: a title, a message, and an OK and a cancel button.
 */
public class ConfirmActivity extends Activity {

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    /**
     * Starts the confirmation for a result: RESULT_OK when the user confirms, RESULT_CANCELED
     * otherwise.
     */
    public static void show(Activity activity, int requestCode, int titleResId, int messageResId) {
        // Both extras are always set here, so the 0 defaults in onCreate are not used when the
        // screen is started through this method.
        activity.startActivityForResult(new Intent(activity, ConfirmActivity.class)
                .putExtra(EXTRA_TITLE, titleResId)
                .putExtra(EXTRA_MESSAGE, messageResId), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 24 dp to pixels, truncating; at density 2.0 this gives 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(getIntent().getIntExtra(EXTRA_TITLE, 0));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);
        TextView message = new TextView(this);
        message.setText(getIntent().getIntExtra(EXTRA_MESSAGE, 0));
        layout.addView(message);

        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(confirm);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        // Finishing without setResult leaves the result at RESULT_CANCELED, the same as pressing
        // back.
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);

        // The scroll view lets content taller than the screen scroll.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
