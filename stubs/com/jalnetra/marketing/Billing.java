// Stand-in for the app store's billing service: it owns nothing and ends every purchase unpaid.
package com.jalnetra.marketing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

final class Billing {
    private static final String TAG = "Billing";

    /** Answer to a purchase. */
    interface Callback {
        void onPurchaseFinished(boolean purchased);
    }

    /** Product ids the user owns; nothing in the app fills it. */
    private static final Set<String> owned = new HashSet<>();

    /** True when the user owns the product. */
    static boolean isPurchased(Context context, String productId) {
        return owned.contains(productId);
    }

    /** Asks the store to sell the product; there is no store here, so the answer is unpaid. */
    static void purchase(Activity activity, String productId, Callback callback) {
        Log.d(TAG, "purchase " + productId + ": no store, unpaid");
        callback.onPurchaseFinished(false);
    }
}
