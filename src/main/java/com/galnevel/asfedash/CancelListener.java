package com.galnevel.asfedash;

import android.content.DialogInterface;

/**
 * Gives up choosing an account: the activity finishes without a result.
 */
class CancelListener implements DialogInterface.OnClickListener {

    private final ChooseAccount activity;

    CancelListener(ChooseAccount activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No result is set, so the caller receives RESULT_CANCELED.
        activity.finish();
    }
}
