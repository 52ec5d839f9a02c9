/*
 * Robolectric tests of the account chooser. They cover listing the device's Google accounts or the
 * demo account, validating a picked account by its token, the account-error and no-accounts
 * dialogs, and reloading the list after the add-account picker. Accounts load off the main thread,
 * so each step waits on a condition instead of reading the screen at once.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseAccountTest {

    private static ChooseAccount start() throws Exception {
        ChooseAccount activity = Robolectric.buildActivity(ChooseAccount.class).setup().get();
        // Either condition ends the wait; a device with no accounts yields the no-accounts alert
        // instead of rows.
        Host.waitFor(() -> activity.getListView().getCount() > 0 || Host.alert() != null);
        return activity;
    }

    private static List<String> names(ChooseAccount activity) {
        List<String> names = new ArrayList<String>();
        // Reads the adapter rather than the list view, so the names are those added from the
        // loaded accounts, in order.
        for (int i = 0; i < activity.accountAdapter.getCount(); i++) {
            names.add(activity.accountAdapter.getItem(i).name);
        }
        return names;
    }

    @Test
    public void listsTheGoogleAccountsAndSavesTheOneWhoseTokenValidates() throws Exception {
        // Only the second account gets a token, so only clicking index 1 should validate, save the
        // account and finish with RESULT_OK.
        Host.addAccount("first@example.com", null);
        Host.addAccount("second@example.com", "token");
        final ChooseAccount activity = start();
        assertEquals(List.of("first@example.com", "second@example.com"), names(activity));

        shadowOf(activity.getListView()).performItemClick(1);
        // The progress dialog is already up right after the click, before the background
        // validation ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("second@example.com", new Settings(activity).getAccountName());
    }

    @Test
    public void anAccountWithoutATokenShowsTheAccountError() throws Exception {
        Host.addAccount("first@example.com", null);
        ChooseAccount activity = start();

        shadowOf(activity.getListView()).performItemClick(0);
        Host.waitFor(() -> Host.alert() != null);

        assertEquals("Account error", shadowOf(Host.alert()).getTitle());
        // A failed validation leaves no account saved.
        assertEquals(null, new Settings(activity).getAccountName());
    }

    @Test
    public void noGoogleAccountShowsTheNoAccountsDialog() throws Exception {
        start();

        assertEquals("No accounts", shadowOf(Host.alert()).getTitle());
    }

    @Test
    public void inDemoModeTheListComesFromTheDemoSource() throws Exception {
        Host.addAccount("first@example.com", "token");
        // Setting demo_mode before the activity starts swaps the source, so the device account
        // added above is not listed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("demo_mode", true).commit();

        assertEquals(List.of("demo@example.com"), names(start()));
    }

    @Test
    public void addAccountLaunchesTheAccountPickerAndTheListReloadsOnReturn() throws Exception {
        ActivityController<ChooseAccount> controller = Robolectric.buildActivity(ChooseAccount.class).setup();
        ChooseAccount activity = controller.get();
        // The device has no accounts yet, so the first load ends in the no-accounts alert; the
        // account added next is only seen on a reload.
        Host.waitFor(() -> Host.alert() != null);
        Host.addAccount("added@example.com", null);

        activity.findViewById(R.id.choose_account_add).performClick();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Pausing and resuming, as on coming back from the picker, triggers the reload that finds
        // the added account.
        controller.pause().resume();
        Host.waitFor(() -> activity.getListView().getCount() == 1);
    }
}
