package com.jalnetra.wearlibrary.phone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearmessages.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the phone's companion screen: the content with a floating button and a side drawer
 * that presents the watch app and holds actions, plus permissions, shop, about and community.
 */
public class CompanionAppActivityBase extends Activity {
    private static final String TAG = "CompanionAppActivity";
    private static final int REQUEST_CODE_PERMISSIONS = 4301;

    /** The 5th setContent argument (PhoneActivity passes 120000); kept, nothing reads it. */
    protected int contentValue;
    private Runnable permissionsDone;

    /**
     * Puts the layout into the content view and fills the drawer's header with the watch app's
     * name, icon and screenshots.
     */
    public void setContent(int layoutRes, int titleRes, int watchAppNameRes, int watchIconRes,
                           int value, int[] screenshots) {
        contentValue = value;
        setContentView(R.layout.companion_activity);
        setTitle(titleRes);
        getLayoutInflater().inflate(layoutRes, findViewById(R.id.companionContent));
        ((ImageView) findViewById(R.id.companionWatchIcon)).setImageResource(watchIconRes);
        ((TextView) findViewById(R.id.companionWatchName)).setText(watchAppNameRes);
        ViewGroup shots = findViewById(R.id.companionScreenshots);
        for (int screenshot : screenshots) {
            ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.companion_screenshot, shots, false);
            view.setImageResource(screenshot);
            shots.addView(view);
        }
        findViewById(R.id.companionDrawerLayer).setOnClickListener(v -> closeDrawer());
    }

    /** Shows the floating button with the icon and listener. */
    public void addFloatingButton(int iconRes, View.OnClickListener listener) {
        Button button = findViewById(R.id.companionFloatingButton);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        // The icon is a plain shape, so the button also shows the string named like the icon.
        int word = getResources().getIdentifier(getResources().getResourceEntryName(iconRes), "string", getPackageName());
        if (word != 0) {
            button.setText(word);
        }
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void openDrawer() {
        findViewById(R.id.companionDrawerLayer).setVisibility(View.VISIBLE);
    }

    private void closeDrawer() {
        findViewById(R.id.companionDrawerLayer).setVisibility(View.GONE);
    }

    /** Back closes an open drawer first. */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.companionDrawerLayer).getVisibility() == View.VISIBLE) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /** Adds an entry to the drawer that closes it and runs the action. */
    public void addDrawerAction(int iconRes, int titleRes, final Runnable action) {
        ViewGroup actions = findViewById(R.id.companionDrawerActions);
        TextView item = (TextView) getLayoutInflater().inflate(R.layout.companion_drawer_action, actions, false);
        item.setText(titleRes);
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        item.setOnClickListener(v -> {
            closeDrawer();
            action.run();
        });
        actions.addView(item);
    }

    /**
     * Requests the permissions not granted yet and runs onDone once the user has answered,
     * granted or not; runs it at once when all are granted.
     */
    public void checkPermissions(Runnable onDone, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onDone.run();
            return;
        }
        permissionsDone = onDone;
        requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS && permissionsDone != null) {
            Runnable done = permissionsDone;
            permissionsDone = null;
            done.run();
        }
    }

    /** Opens the in-app shop, tagged with where the user came from. */
    public void showShop(String cameFrom) {
        InAppShop.getInstance().showShop(this, cameFrom);
    }

    public void showShopFromFullVersionButton() {
        showShop("menu_full_version");
    }

    public void showShopFromBundleButton() {
        showShop("menu_bundle");
    }

    /** True when the user owns the full version or the bundle. */
    public boolean isFullVersion() {
        return InAppShop.getInstance().isFullVersion(this);
    }

    /** True when the user owns the full version but not the bundle. */
    public boolean isSingleFullVersion() {
        return InAppShop.getInstance().isSingleFullVersion(this);
    }

    /** Shows the body of the HTML asset of that name in a dialog, with working links. */
    public void showAboutDialog(String assetName) {
        String html;
        try (InputStream in = getAssets().open(assetName)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.d(TAG, "Can't read " + assetName, ex);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml(html.replaceAll("(?is)<head>.*</head>", ""), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Opens the community page in a browser. */
    public void showCommunities() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.companion_community_url))));
    }
}
