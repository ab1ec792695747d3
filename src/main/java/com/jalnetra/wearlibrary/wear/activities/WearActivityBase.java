package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.wear.views.ActionDrawer;

/**
 * Base of the watch screens. Their content is a FormActivityLayout or a
 * SearchableListActivityLayout, each of which holds an action drawer.
 */
public class WearActivityBase extends Activity {

    private static final String TAG = "WearActivityBase";

    /**
     * Returns the action drawer of the layout set with setContentView, the same one as that
     * layout's getDrawer().
     */
    public ActionDrawer getDrawer() {
        return findDrawer(findViewById(android.R.id.content));
    }

    private static ActionDrawer findDrawer(View view) {
        if (view instanceof ActionDrawer) {
            return (ActionDrawer) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ActionDrawer drawer = findDrawer(group.getChildAt(i));
                if (drawer != null) {
                    return drawer;
                }
            }
        }
        return null;
    }

    /**
     * Shows the message when the phone companion app is missing. The phone half ships in this same
     * app, so the companion is always installed and nothing is shown.
     */
    public void showInstallCompanionAppIfNotInstalled(int messageResId, boolean offerInstall) {
        Log.d(TAG, "The companion app is part of this app, nothing to install");
    }
}
