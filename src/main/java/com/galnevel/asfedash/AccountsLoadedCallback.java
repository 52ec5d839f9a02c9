package com.galnevel.asfedash;

import android.accounts.Account;

import com.galnevel.asfedash.account.AccountLoader;
import com.galnevel.asfedash.account.AccountTracker;

/**
 * Fills the account list from the activity's current source; no account at all shows the
 * no-accounts dialog.
 */
class AccountsLoadedCallback implements AccountLoader.Callback {

    private final ChooseAccount activity;

    AccountsLoadedCallback(ChooseAccount activity) {
        this.activity = activity;
    }

    @Override
    public AccountTracker getSource() {
        // Read at each load, so a tracker the activity swaps in later is picked up by the next
        // load.
        return activity.tracker;
    }

    @Override
    public void onAccountsLoaded(Account[] accounts) {
        // Clear first so a reload replaces the list instead of adding the same accounts again.
        activity.accountAdapter.clear();
        for (Account account : accounts) {
            activity.accountAdapter.add(account);
        }
        if (accounts.length == 0) {
            activity.showDialog(5);
        }
    }
}
