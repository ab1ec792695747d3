package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback;
import com.jalnetra.wearmessages.R;

/**
 * One action of an ActionDrawer: an icon and a text. An action runs at once, after a delay during
 * which a second tap cancels it, or on the phone while its progress text shows. A disabled action
 * is greyed and ignores taps.
 */
public class ActivityActionDrawerItem extends LinearLayout {

    /** How long a delayed action waits before it runs, in ms. */
    public static final int DELAY_MS = 2000;

    private static final String TAG = "ActivityActionDrawerItem";

    /**
     * Listener of an action that runs on the watch.
     */
    public interface OnActionListener {
        /** Called first on every tap; true stops the action there. */
        boolean onInterceptDelay();

        /** Runs the action. */
        void onClick();
    }

    /**
     * Listener of an action that runs on the phone.
     */
    public interface OnPhoneActionListener {
        /** Called first on every tap; true stops the action there. */
        boolean onInterceptDelay();

        /** Starts the action, which reports its outcome to the callback. */
        void onExecute(PhoneActionCallback callback);

        void onSuccess();

        void onTimeout();

        void onFail(String errorMessage);
    }

    private final ActionDrawer drawer;
    private final ImageView iconView;
    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int iconResId;
    private int textResId;
    private int busyTextResId;
    private boolean delayed;
    private boolean busy;
    private OnActionListener actionListener;
    private OnPhoneActionListener phoneListener;
    private final Runnable delayedClick = () -> {
        done();
        actionListener.onClick();
    };

    ActivityActionDrawerItem(Context context, ActionDrawer drawer) {
        super(context);
        this.drawer = drawer;
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(FormActivityLayout.dp(context, 48));
        int padding = FormActivityLayout.dp(context, 16);
        setPadding(padding, 0, padding, 0);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(FormActivityLayout.dp(context, 32), FormActivityLayout.dp(context, 32)));
        textView = new TextView(context);
        textView.setPadding(FormActivityLayout.dp(context, 12), 0, 0, 0);
        addView(textView);
        setOnClickListener(v -> click());
    }

    public void setAction(int iconResId, int textResId, OnActionListener listener) {
        set(iconResId, textResId, 0, false, listener, null);
    }

    /**
     * The action runs DELAY_MS after the tap, while delayTextResId and a cancel icon show.
     */
    public void setDelayedAction(int iconResId, int textResId, int delayTextResId, OnActionListener listener) {
        set(iconResId, textResId, delayTextResId, true, listener, null);
    }

    /**
     * The action runs on the phone while progressTextResId shows; a failure or timeout shows a
     * toast.
     */
    public void setPhoneAction(int iconResId, int textResId, int progressTextResId, OnPhoneActionListener listener) {
        set(iconResId, textResId, progressTextResId, false, null, listener);
    }

    public void setDisabledAction(int iconResId, int textResId) {
        set(iconResId, textResId, 0, false, null, null);
    }

    private void set(int iconResId, int textResId, int busyTextResId, boolean delayed,
                     OnActionListener actionListener, OnPhoneActionListener phoneListener) {
        this.iconResId = iconResId;
        this.textResId = textResId;
        this.busyTextResId = busyTextResId;
        this.delayed = delayed;
        this.actionListener = actionListener;
        this.phoneListener = phoneListener;
        setAlpha(actionListener == null && phoneListener == null ? 0.4f : 1f);
        showIdle();
    }

    /**
     * Taps the item, as the user would.
     */
    public void click() {
        if (busy) {
            if (delayed) {
                handler.removeCallbacks(delayedClick);
                showIdle();
            }
        } else if (actionListener != null && !actionListener.onInterceptDelay()) {
            if (delayed) {
                showBusy(android.R.drawable.ic_menu_close_clear_cancel);
                handler.postDelayed(delayedClick, DELAY_MS);
            } else {
                drawer.closeActionMenu();
                actionListener.onClick();
            }
        } else if (phoneListener != null && !phoneListener.onInterceptDelay()) {
            showBusy(iconResId);
            final OnPhoneActionListener listener = phoneListener;
            listener.onExecute(new PhoneActionCallback() {
                @Override
                public void onSuccess() {
                    done();
                    listener.onSuccess();
                }

                @Override
                public void onFail(String error) {
                    Log.d(TAG, "Phone action failed: " + error);
                    done();
                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                    listener.onFail(error);
                }

                @Override
                public void onTimeout() {
                    Log.d(TAG, "Phone action timed out");
                    done();
                    Toast.makeText(getContext(), R.string.wear_ui_phone_timeout, Toast.LENGTH_LONG).show();
                    listener.onTimeout();
                }
            });
        }
    }

    /** Shows the delay or progress text, with the drawer open so that it can be seen. */
    private void showBusy(int iconResId) {
        busy = true;
        iconView.setImageResource(iconResId);
        textView.setText(busyTextResId);
        drawer.openActionMenu();
    }

    private void showIdle() {
        busy = false;
        iconView.setImageResource(iconResId);
        textView.setText(textResId);
    }

    private void done() {
        showIdle();
        drawer.closeActionMenu();
    }
}
