package com.jalnetra.wearlibrary.wear.marketing;

import android.content.Context;
import android.util.Log;

import com.jalnetra.marketing.InAppShop;

/**
 * The shop on the watch: the watch screens open the same {@link InAppShop} as the phone.
 */
public class WearInAppShop {

    private static final String TAG = "WearInAppShop";

    /**
     * Makes the shop at start-up, so the watch screens find it ready. The icon and app name would
     * dress a shop notification, which the watch does not post.
     */
    public static void init(Context context, int iconResId, int appNameResId) {
        InAppShop.getInstance();
        Log.d(TAG, "Shop ready for " + context.getString(appNameResId));
    }
}
