/*
 * Wraps the default SharedPreferences with typed getters whose keys are read from string resources
 * once, in the constructor. Listeners registered through listenForChanges are remembered so
 * destroy can unregister them all. Writes go through the narrow Editor, which covers only the
 * account name.
 */
package com.galnevel.asfedash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

public class Settings {

	private static final long ONE_MINUTE = 1000L * 60;

	private final SharedPreferences prefs;

	private final String prefNameAccountName; // String
	private final String prefNameAutoRefreshMinutes; // String
	private final String prefNameEnableDockMode; // boolean
	private final String prefNameKeepScreenOn; // boolean
	private final String prefNameKeepScreenOnInDockMode; // boolean
	private final String prefNameDemoMode; // boolean

	/**
	 * Holds every registered listener; it is never cleared, so destroy unregisters the same
	 * listeners again if called twice.
	 */
	private List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = Lists.newArrayList();

	public Settings(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		this.prefNameAccountName = context.getString(R.string.pref_name_accountname);
		this.prefNameAutoRefreshMinutes = context.getString(R.string.pref_name_autorefreshminutes);
		this.prefNameEnableDockMode = context.getString(R.string.pref_name_enabledockmode);
		this.prefNameKeepScreenOn = context.getString(R.string.pref_name_keepscreenon);
		this.prefNameKeepScreenOnInDockMode = context.getString(R.string.pref_name_keepscreenonindockmode);
		this.prefNameDemoMode = context.getString(R.string.pref_name_demomode);
	}

	public void destroy() {
		for (SharedPreferences.OnSharedPreferenceChangeListener listener : listeners) {
			this.prefs.unregisterOnSharedPreferenceChangeListener(listener);
		}
	}

	public void listenForChanges(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		this.prefs.registerOnSharedPreferenceChangeListener(listener);
		listeners.add(listener);
	}

	public String getAccountName() {

		// A stored empty string comes back as null, so callers need only check for null.
		return Strings.emptyToNull(this.prefs.getString(prefNameAccountName, null));
	}

	public int getAutoRefreshMinutes() {

		String refreshMinutes = this.prefs.getString(prefNameAutoRefreshMinutes, null);
		// The value is stored as a string; unset gives 30, 0 means auto refresh is off, and a
		// non-numeric string throws NumberFormatException.
		return refreshMinutes != null ? Integer.valueOf(refreshMinutes) : 30;
	}

	public boolean shouldAutoRefresh() {
		int minutes = getAutoRefreshMinutes();
		return minutes != 0;
	}

	public long getAutoRefreshMillis() {

		int minutes = getAutoRefreshMinutes();
		// ONE_MINUTE is a long, so the product is computed in long: 30 minutes gives 1,800,000 ms.
		return minutes * ONE_MINUTE;
	}

	public boolean getEnableDockMode() {
		return this.prefs.getBoolean(prefNameEnableDockMode, false);
	}

	public boolean getKeepScreenOn() {
		return this.prefs.getBoolean(prefNameKeepScreenOn, false);
	}

	public boolean getKeepScreenOnInDockMode() {
		return this.prefs.getBoolean(prefNameKeepScreenOnInDockMode, false);
	}

	public boolean isDemoMode() {
		return this.prefs.getBoolean(prefNameDemoMode, false);
	}

	public interface Editor {
		Editor setAccountName(String accountName);

		void commit();

		void apply();
	}

	public Editor edit() {
		final SharedPreferences.Editor editor = prefs.edit();

		return new Editor() {

			@Override
			public void commit() {
				editor.commit();
			}

			@Override
			public void apply() {

				// apply exists from Gingerbread on and writes in the background; older versions
				// fall back to a synchronous commit.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				} else {
					editor.commit();
				}
			}

			@Override
			public Editor setAccountName(@Nullable String accountName) {
				// A null name removes the key, so getAccountName then returns null.
				if (accountName == null) {
					editor.remove(prefNameAccountName);
				} else {
					editor.putString(prefNameAccountName, accountName);
				}
				return this;
			}
		};
	}
}
