package com.galnevel.asfedash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnevel.asfedash.account.AccountTracker;
import com.galnevel.asfedash.api.ApiClient;

import java.io.IOException;

/**
 * Checks on the Application's executor that an AdSense token can be had for the account. A token
 * saves the account; a token that needs the user's consent comes back as an intent to launch;
 * an auth failure shows the account-error dialog and a network failure the retry one.
 */
class ValidateAccountTask {

    private final ChooseAccount activity;
    private final String accountName;

    ValidateAccountTask(ChooseAccount activity, String accountName) {
        this.activity = activity;
        this.accountName = accountName;
    }

    /**
     * getResult() blocks, so validation runs on the executor, never on the UI thread.
     */
    public void execute() {
        ((Application) activity.getApplication()).getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                validate();
            }
        });
    }

    private void validate() {
        Bundle result = null;
        // Stays 2 for any failure other than IOException. An IOException switches it to 3.
        int errorDialog = 2;
        try {
            // With notifyAuthFailure false, a token that needs consent comes back as KEY_INTENT
            // rather than as a notification.
            result = AccountManager.get(activity).getAuthToken(new Account(accountName, AccountTracker.GOOGLE_ACCOUNT_TYPE),
                    ApiClient.API_SCOPE, null, false, null, null).getResult();
        } catch (IOException e) {
            Log.w(Application.LOG_TAG, "Network failure validating an account: " + e);
            errorDialog = 3;
        } catch (Exception e) {
            Log.w(Application.LOG_TAG, "Auth failure validating an account: " + e);
        }
        // Copied to finals so the UI-thread runnable can capture them.
        final Bundle tokenResult = result;
        final int failureDialog = errorDialog;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress is hidden before any outcome is shown.
                activity.progress.onDestroy();
                if (tokenResult != null && tokenResult.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                    activity.saveAccount(accountName);
                } else if (tokenResult != null && tokenResult.getParcelable(AccountManager.KEY_INTENT) != null) {
                    activity.launchIntent((Intent) tokenResult.getParcelable(AccountManager.KEY_INTENT));
                } else {
                    activity.showDialog(failureDialog);
                }
            }
        });
    }
}
