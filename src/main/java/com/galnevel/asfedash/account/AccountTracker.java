package com.galnevel.asfedash.account;

import android.accounts.Account;

/**
 * A source of accounts. Once stopped, the accounts it finds are no longer handed on.
 */
public abstract class AccountTracker {

    /** The account type of Google accounts. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Volatile so a stop is seen by the thread that checks isStopped.
     */
    private volatile boolean stopped;

    /**
     * One-way. Nothing resets the flag, so a stopped tracker stays stopped.
     */
    public void stop() {
        stopped = true;
    }

    boolean isStopped() {
        return stopped;
    }

    /**
     * Finds the accounts and hands them to the receiver, on whichever thread the source uses.
     */
    abstract void lookup(Receiver receiver);

    interface Receiver {
        void onAccountsFound(Account[] accounts);
    }
}
