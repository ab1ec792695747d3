package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearmessages.BuildConfig;
import com.jalnetra.wearmessages.R;

/**
 * The "what's new" dialog and the one-time cross promotion of the companion app.
 */
public class WhatsNewDialog {
    /** Default shared preferences key, true once the cross promotion has been shown. */
    private static final String KEY_CROSS_PROMO_SHOWN = "companion_cross_promo_shown";

    /** Shows what is new in this version. */
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.companion_whats_new_title, BuildConfig.VERSION_NAME))
                .setMessage(R.string.companion_whats_new_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the cross promotion the first time only and runs next when it closes. Once it has
     * been shown, next runs at once.
     */
    public static void showCrossPromoOnce(final Activity activity, final Runnable next) {
        SharedPreferences prefs = DefaultSharedPreferences.get(activity);
        if (prefs.getBoolean(KEY_CROSS_PROMO_SHOWN, false)) {
            next.run();
            return;
        }
        prefs.edit().putBoolean(KEY_CROSS_PROMO_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.companion_cross_promo_title)
                .setMessage(R.string.companion_cross_promo_text)
                .setPositiveButton(R.string.companion_cross_promo_show, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.companion_more_apps_url)))))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> next.run())
                .show();
    }
}
