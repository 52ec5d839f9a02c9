package com.galnevel.asfedash;

import android.content.DialogInterface;

/**
 * Closes the dialog and leaves the account list as it is.
 */
class DismissListener implements DialogInterface.OnClickListener {

    DismissListener(ChooseAccount activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is reloaded or retried.
        dialog.dismiss();
    }
}
