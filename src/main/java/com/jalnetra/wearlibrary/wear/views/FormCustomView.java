package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A form view that shows any content view.
 */
public class FormCustomView extends FrameLayout {

    public FormCustomView(Context context) {
        super(context);
    }

    /**
     * Shows the view as the content, in place of any earlier one.
     */
    public void setContentView(View view) {
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the background colour; 0 means none.
     */
    public void setFormBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Plays the reveal animation: fades in and scrolls the form to this view.
     */
    public void show() {
        FormActivityLayout.reveal(this);
    }
}
