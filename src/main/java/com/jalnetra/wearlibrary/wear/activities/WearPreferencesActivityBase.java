package com.jalnetra.wearlibrary.wear.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;

import com.jalnetra.util.DefaultSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A preference screen built from getPreferencesXml(), getPreferences() or both. Every tap goes to
 * onPreferenceClick before the preference reacts, so a subclass can take it over; the default
 * implementation lets the preference react as usual. Values live in the default shared
 * preferences.
 */
public class WearPreferencesActivityBase extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceActivity binds its screen to whatever list has the id android.R.id.list, so
        // this list sees each tap first.
        ListView list = new ListView(this) {
            @Override
            public boolean performItemClick(View view, int position, long id) {
                Object item = getItemAtPosition(position);
                if (item instanceof Preference) {
                    onPreferenceClick((Preference) item);
                    return true;
                }
                return super.performItemClick(view, position, id);
            }
        };
        list.setId(android.R.id.list);
        setContentView(list);

        if (getPreferencesXml() != 0) {
            addPreferencesFromResource(getPreferencesXml());
        } else {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        }
        for (Preference preference : getPreferences()) {
            getPreferenceScreen().addPreference(preference);
        }
        listen(getPreferenceScreen());
    }

    private void listen(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            preference.setOnPreferenceChangeListener((changed, newValue) -> {
                onPreferenceChanged(changed.getKey(), newValue);
                return true;
            });
            if (preference instanceof PreferenceGroup) {
                listen((PreferenceGroup) preference);
            }
        }
    }

    /**
     * Returns the XML resource of the preferences, or 0 for none.
     */
    protected int getPreferencesXml() {
        return 0;
    }

    /**
     * Returns preferences to show after those of getPreferencesXml().
     */
    protected List<Preference> getPreferences() {
        return new ArrayList<>();
    }

    /**
     * Called on every tap on a preference. Lets the preference react as usual: a check box toggles,
     * a list or text preference opens its dialog.
     */
    protected void onPreferenceClick(Preference preference) {
        ListView list = getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                getPreferenceScreen().onItemClick(list, null, i, 0);
            }
        }
    }

    /**
     * Called when a value changes, through a preference or setStringPreference.
     */
    protected void onPreferenceChanged(String key, Object newValue) {
    }

    /**
     * Returns the default shared preferences, where the values are stored.
     */
    public SharedPreferences getPrefs() {
        return DefaultSharedPreferences.get(this);
    }

    /**
     * Stores a string value and reports the change to onPreferenceChanged.
     */
    public void setStringPreference(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
        onPreferenceChanged(key, value);
    }
}
