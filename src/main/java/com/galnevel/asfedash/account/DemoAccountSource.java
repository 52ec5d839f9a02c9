package com.galnevel.asfedash.account;

import android.accounts.Account;

/**
 * The account listed in demo mode, in place of the device's accounts.
 */
public class DemoAccountSource extends AccountTracker {

    static final Account DEMO_ACCOUNT = new Account("demo@example.com", GOOGLE_ACCOUNT_TYPE);

    @Override
    void lookup(Receiver receiver) {
        // Calls the receiver at once on the caller's thread. AccountLoader still posts the result
        // to the UI thread.
        receiver.onAccountsFound(new Account[] { DEMO_ACCOUNT });
    }
}
