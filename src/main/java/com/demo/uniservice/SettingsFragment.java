/*
 * Shows the settings_preferences screen and binds the lang_select entry to a listener that stores
 * the chosen value in Utilities.LINGUA and recreates the host activity to reload its text.
 */
package com.demo.uniservice;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    public Preference.OnPreferenceChangeListener listener = (preference, newValue) -> {
        Utilities.LINGUA = newValue.toString();
        getActivity().recreate(); // RECREATE ACTIVITY SO LANG CHANGES
        // Returning true lets the preference persist the new value.
        return true;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_preferences);

        bindPreferences(findPreference("lang_select"));
    }

    private void bindPreferences(Preference p) {
        p.setOnPreferenceChangeListener(listener);
    }
}
