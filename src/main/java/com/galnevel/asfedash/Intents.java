/*
 * Builds the intents the app sends to itself, each pinned to its own package, plus the extra keys
 * and the custom action used to update the widget. Every factory returns a new Intent, so callers
 * may add extras without affecting others.
 */
package com.galnevel.asfedash;

import android.accounts.Account;
import android.content.Intent;

import com.galnevel.asfedash.account.AccountTracker;
import com.google.android.gms.common.AccountPicker;

public class Intents {

	/**
	 * setPackage with this name restricts resolution to this package, so it must match the
	 * application id.
	 */
	private static final String PACKAGE_NAME = "com.galnevel.asfedash";

	public static final String EXTRA_CHART_SERIES = "chart_series";
	public static final String EXTRA_OVERVIEW_REPORT = "overview_report";

	public static final String INTENT_UPDATE_WIDGET = PACKAGE_NAME + ".UPDATE_WIDGET";

	private Intents() {
	}

	public static Intent createChooseAccountIntent(Account selectedAccount) {

		// Only accounts of AccountTracker.GOOGLE_ACCOUNT_TYPE are offered, and the picker always
		// shows, even when a single account exists.
		return AccountPicker.newChooseAccountIntent( //
				/* selectedAccount */ selectedAccount, //
				/* allowableAccounts */ null, //
				/* allowableAccountTypes */ new String[] { AccountTracker.GOOGLE_ACCOUNT_TYPE }, //
				/* alwaysPromptForAccount */ true, //
				/* descriptionOverrideText */ null, //
				/* addAccountAuthTokenType */ null, //
				/* addAccountRequiredFeatures */ null, //
				/* addAccountOptions */ null);
	}

	public static Intent createSettingsIntent() {
		return new Intent(Intent.ACTION_MAIN) //
				.setPackage(PACKAGE_NAME) //
				.addCategory(Intent.CATEGORY_PREFERENCE);
	}

	public static Intent createLaunchDockActivityIntent() {
		return new Intent(Intent.ACTION_MAIN) //
				.setPackage(PACKAGE_NAME) //
				.addCategory(Intent.CATEGORY_DESK_DOCK) //
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public static Intent createMainIntent() {
		return new Intent(Intent.ACTION_MAIN) //
				.setPackage(PACKAGE_NAME) //
				.addCategory(Intent.CATEGORY_LAUNCHER) //
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public static Intent createUpdateWidgetIntent() {
		// Carries the custom update action with the default category; a receiver must filter on
		// INTENT_UPDATE_WIDGET.
		return new Intent(INTENT_UPDATE_WIDGET) //
				.setPackage(PACKAGE_NAME) //
				.addCategory(Intent.CATEGORY_DEFAULT);
	}
}
