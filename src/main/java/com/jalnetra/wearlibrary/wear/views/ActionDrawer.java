package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The action drawer at the bottom of a FormActivityLayout or SearchableListActivityLayout. A
 * handle with an arrow opens and closes the list of actions; with no actions it is hidden.
 */
public class ActionDrawer extends LinearLayout {

    /** How long peekActionMenu shows the actions, in ms. */
    public static final int PEEK_MS = 2000;

    private final ImageView handle;
    private final ScrollView scrollView;
    private final LinearLayout items;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable close = this::closeActionMenu;

    public ActionDrawer(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF0202020);
        setVisibility(GONE);
        handle = new ImageView(context);
        handle.setScaleType(ImageView.ScaleType.CENTER);
        handle.setOnClickListener(v -> {
            if (isActionMenuOpen()) {
                closeActionMenu();
            } else {
                openActionMenu();
            }
        });
        addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, FormActivityLayout.dp(context, 32)));
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        scrollView = new ScrollView(context);
        scrollView.addView(items);
        addView(scrollView);
        closeActionMenu();
    }

    /**
     * Appends a new action, which shows once one of its set methods is called.
     */
    public ActivityActionDrawerItem addAction() {
        ActivityActionDrawerItem item = new ActivityActionDrawerItem(getContext(), this);
        items.addView(item);
        setVisibility(VISIBLE);
        return item;
    }

    /**
     * Removes every action; the drawer hides until one is added.
     */
    public void clearActions() {
        items.removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Opens the drawer to show that there are actions, and closes it again after PEEK_MS.
     */
    public void peekActionMenu() {
        openActionMenu();
        handler.postDelayed(close, PEEK_MS);
    }

    /**
     * Shows the actions.
     */
    public void openActionMenu() {
        handler.removeCallbacks(close);
        scrollView.setVisibility(VISIBLE);
        handle.setImageResource(android.R.drawable.arrow_down_float);
    }

    /**
     * Hides the actions, leaving the handle.
     */
    public void closeActionMenu() {
        handler.removeCallbacks(close);
        scrollView.setVisibility(GONE);
        handle.setImageResource(android.R.drawable.arrow_up_float);
    }

    public boolean isActionMenuOpen() {
        return scrollView.getVisibility() == VISIBLE;
    }
}
