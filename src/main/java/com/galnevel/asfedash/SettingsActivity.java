/*
 * Shows the preferences from the settings XML and keeps the auto-refresh entry's summary matching
 * its value, on creation and on every change.
 */
package com.galnevel.asfedash;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	private ListPreference autoRefreshMinutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		autoRefreshMinutes = (ListPreference) findPreference(getString(R.string.pref_name_autorefreshminutes));
		autoRefreshMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary is set from the incoming value, and returning true lets the
				// preference save it.
				updateAutoRefreshMinutes((String) newValue);
				return true;
			}
		});

		Settings settings = new Settings(this);
		// Reading through Settings gives the default of 30 when nothing has been stored yet.
		updateAutoRefreshMinutes(Integer.toString(settings.getAutoRefreshMinutes()));
	}

	private void updateAutoRefreshMinutes(String value) {

		int index = autoRefreshMinutes.findIndexOfValue(value);
		// Both index 0 and an unknown value, which gives -1, get the disabled summary, so the
		// list's first entry is always shown as disabled.
		if (index > 0) {

			CharSequence valueDesc = autoRefreshMinutes.getEntries()[index];
			autoRefreshMinutes.setSummary(getString(R.string.settings_auto_refresh_rate_desc, valueDesc));
		} else {

			autoRefreshMinutes.setSummary(getString(R.string.settings_auto_refresh_rate_disabled));
		}

	}
}
