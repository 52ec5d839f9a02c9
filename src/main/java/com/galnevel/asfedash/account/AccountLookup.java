/*
 * Finds the device's Google-type accounts away from the caller's thread. Each lookup queues one
 * task on the injected executor, and that task queries AccountManager.
 */
package com.galnevel.asfedash.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * The device's Google accounts, looked up on the given executor.
 */
public class AccountLookup extends AccountTracker {

    private final AccountManager accountManager;
    private final ExecutorService executor;

    public AccountLookup(Context context, ExecutorService executor) {
        this.accountManager = AccountManager.get(context);
        this.executor = executor;
    }

    @Override
    void lookup(final Receiver receiver) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
                // The array, empty when there are no such accounts, reaches the receiver on the
                // executor's thread, so any UI work must move to the main thread.
                receiver.onAccountsFound(accounts);
            }
        });
    }
}
