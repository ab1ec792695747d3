package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A screen of form views shown top to bottom in a scrolling column, with an action drawer at the
 * bottom.
 */
public class FormActivityLayout extends FrameLayout {

    private static final int REVEAL_MS = 400;

    private final ScrollView scrollView;
    private final LinearLayout form;
    private final ActionDrawer drawer;

    public FormActivityLayout(Context context) {
        super(context);
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // Room below the last view, so that the drawer handle does not cover it.
        form.setPadding(0, 0, 0, dp(context, 48));
        scrollView = new ScrollView(context);
        scrollView.addView(form);
        addView(scrollView);
        drawer = new ActionDrawer(context);
        addView(drawer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public ActionDrawer getDrawer() {
        return drawer;
    }

    /**
     * Removes every form view.
     */
    public void clearViews() {
        form.removeAllViews();
    }

    /**
     * Appends a form view below the others.
     */
    public void appendView(View view) {
        form.addView(view);
    }

    /**
     * Appends a form view; with scrollTo the form scrolls so that the view starts at the top of
     * the screen once it is laid out.
     */
    public void appendView(final View view, boolean scrollTo) {
        appendView(view);
        if (scrollTo) {
            whenLaidOut(view, () -> scrollView.scrollTo(0, view.getTop()));
        }
    }

    /**
     * The reveal animation of the form views: the view fades in and the form scrolls until it is
     * on screen.
     */
    static void reveal(final View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(REVEAL_MS);
        whenLaidOut(view, () -> view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight())));
    }

    private static void whenLaidOut(View view, final Runnable action) {
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            action.run();
            return;
        }
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
    }

    static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
