package com.galnevel.asfedash;

import android.view.View;

/**
 * Opens the account picker, where an account can also be added.
 */
class AddAccountListener implements View.OnClickListener {

    private final ChooseAccount activity;

    AddAccountListener(ChooseAccount activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The account list is loaded again when the activity resumes after the picker.
        activity.launchIntent(Intents.createChooseAccountIntent(null));
    }
}
