package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.marketing.InAppShop;

public class LicenseState {

    /**
     * True when the full version has been bought, as the shop knows it.
     */
    public static boolean isFullVersion(Context context) {
        return InAppShop.getInstance().isFullVersion(context);
    }
}
