package com.jalnetra.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearmessages.R;

/**
 * The in-app shop: lists the full version and the bundle, and buys them through the store's
 * billing.
 */
public class InAppShop {
    private static final String TAG = "InAppShop";
    /** Product ids. */
    static final String FULL_VERSION = "full_version";
    static final String BUNDLE = "bundle";

    private static InAppShop instance;

    /** Returns the shop, made on first use. */
    public static synchronized InAppShop getInstance() {
        if (instance == null) {
            instance = new InAppShop();
        }
        return instance;
    }

    /** Opens a dialog listing the products with a buy button each; cameFrom tags where from. */
    public void showShop(Activity activity, String cameFrom) {
        Log.d(TAG, "showShop from " + cameFrom);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.companion_shop_title)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        addProduct(activity, dialog, list, FULL_VERSION, R.string.companion_shop_full_version);
        addProduct(activity, dialog, list, BUNDLE, R.string.companion_shop_bundle);
        dialog.show();
    }

    /** Adds a product row; its button closes the shop and buys the product. */
    private void addProduct(final Activity activity, final AlertDialog dialog, ViewGroup list,
                            final String productId, int titleRes) {
        View row = activity.getLayoutInflater().inflate(R.layout.companion_shop_product, list, false);
        ((TextView) row.findViewById(R.id.companionShopTitle)).setText(titleRes);
        Button buy = row.findViewById(R.id.companionShopBuy);
        if (Billing.isPurchased(activity, productId)) {
            buy.setEnabled(false);
            buy.setText(R.string.companion_shop_owned);
        }
        buy.setOnClickListener(v -> {
            dialog.dismiss();
            Billing.purchase(activity, productId, purchased -> {
                if (!purchased) {
                    Toast.makeText(activity, R.string.companion_shop_not_completed, Toast.LENGTH_LONG).show();
                }
            });
        });
        list.addView(row);
    }

    /** True when the user owns the full version or the bundle. */
    public boolean isFullVersion(Context context) {
        return Billing.isPurchased(context, FULL_VERSION) || Billing.isPurchased(context, BUNDLE);
    }

    /** True when the user owns the full version but not the bundle. */
    public boolean isSingleFullVersion(Context context) {
        return Billing.isPurchased(context, FULL_VERSION) && !Billing.isPurchased(context, BUNDLE);
    }
}
