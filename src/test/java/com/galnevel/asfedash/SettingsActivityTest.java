/*
 * Checks that the auto-refresh preference's summary gives the rate when the settings screen opens
 * and after each change.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theAutoRefreshSummaryShowsTheRateOrDisabledAtStartAndOnChange() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, Intents.createSettingsIntent())
                .setup().get();
        ListPreference rate = (ListPreference) activity.findPreference("auto_refresh_minutes");
        assertEquals("Every 30 minutes", rate.getSummary());

        // Calls the listener directly, as a user's choice would, so the summary can be read back
        // at once; "0" minutes reads as Disabled and "60" as one hour.
        rate.getOnPreferenceChangeListener().onPreferenceChange(rate, "0");
        assertEquals("Disabled", rate.getSummary());
        rate.getOnPreferenceChangeListener().onPreferenceChange(rate, "60");
        assertEquals("Every 1 hour", rate.getSummary());
    }
}
