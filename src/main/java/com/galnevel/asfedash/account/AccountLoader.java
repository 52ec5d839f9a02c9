package com.galnevel.asfedash.account;

import android.accounts.Account;
import android.app.Activity;

/**
 * Loads the accounts of the callback's source and hands them to the callback on the UI thread,
 * unless the source was stopped in the meantime.
 */
public class AccountLoader {

    public interface Callback {
        /** The source to load the accounts from. */
        AccountTracker getSource();

        void onAccountsLoaded(Account[] accounts);
    }

    private final Activity activity;

    public AccountLoader(Activity activity) {
        this.activity = activity;
    }

    public void load(final Callback callback) {
        // The source is read once. A later change of source does not redirect this load, and only
        // this source's stop cancels it.
        final AccountTracker source = callback.getSource();
        source.lookup(new AccountTracker.Receiver() {
            @Override
            public void onAccountsFound(final Account[] accounts) {
                // lookup may call back on any thread, so delivery moves to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread at delivery, so results from a source stopped
                        // during the lookup are dropped.
                        if (!source.isStopped()) {
                            callback.onAccountsLoaded(accounts);
                        }
                    }
                });
            }
        });
    }
}
