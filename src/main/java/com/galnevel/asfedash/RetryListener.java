/*
 * Dialog button handler that runs account validation again on the chooser activity, for whatever
 * account its selectedAccount field holds when the button is clicked.
 */
package com.galnevel.asfedash;

import android.content.DialogInterface;

/**
 * Validates the selected account again.
 */
class RetryListener implements DialogInterface.OnClickListener {

    private final ChooseAccount activity;

    RetryListener(ChooseAccount activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.validateAccount(activity.selectedAccount);
    }
}
