/*
 * Preference screen for the app, started for a result by showSettings. Any changed preference sets
 * RESULT_OK, which WearActivity takes as the cue to rebuild its list. Resetting hidden
 * conversations asks for confirmation first and restores them only on OK.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

public class SettingsActivity extends WearPreferencesActivityBase
{
    public static void showSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    private static final int REQUEST_CODE_RESET_CONVERSATIONS = 1302;

    @Override
    protected void onPreferenceChanged(String key, Object newValue) {
        super.onPreferenceChanged(key, newValue);
        // If nothing changes, the caller receives the default canceled result.
        setResult(RESULT_OK);
    }

    @Override
    protected void onPreferenceClick(Preference preference) {
        // This check comes first, so without the full version every keyed preference, including
        // the reset, opens the shop tagged "pref_" plus its key.
        if (!LicenseState.isFullVersion(this) && preference.getKey()!=null) {
            InAppShop.getInstance().showShop(this, "pref_" + preference.getKey());
        } else if ("hidden_conversations_reset".equals(preference.getKey())) {
            ConfirmActivity.show(this, REQUEST_CODE_RESET_CONVERSATIONS, R.string.restore_hidden_conversations, R.string.really_restore);
        } else {
            super.onPreferenceClick(preference);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirm screen's OK result is the only path to restoring hidden conversations.
        if (requestCode==REQUEST_CODE_RESET_CONVERSATIONS){
            if (resultCode==RESULT_OK) {
                MessagesApi.getInstance().restoreHiddenConversations();
            }
        }
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.app_preferences;
    }
}
