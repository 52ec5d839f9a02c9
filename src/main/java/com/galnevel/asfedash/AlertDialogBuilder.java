/*
 * Builds and caches the app's alert dialogs for one Context. Each getter creates its dialog with
 * AlertDialog.Builder on the first call, stores it in a field, and returns that same instance on
 * every later call. Callers pass click listeners that become the button handlers. For most dialogs
 * those listeners also handle a cancel, through onCancelListenerForClickListener, so backing out
 * runs the same continuation as pressing a button. hideAll hides whichever cached dialogs are
 * showing, and because instances are cached, listeners passed after the first call are ignored.
 */
package com.galnevel.asfedash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

class AlertDialogBuilder {

    /**
     * The public IDs below are offsets from this base, giving the distinct values 1 through 5.
     */
    private static final int BUILDER_BASE_ID = 0;

    public static final int ALERT_DIALOG_DISAPPROVED_ID = BUILDER_BASE_ID + 1;
    public static final int ALERT_DIALOG_PENDING_APPROVAL_ID = BUILDER_BASE_ID + 2;
    public static final int ALERT_DIALOG_NETWORK_ERROR = BUILDER_BASE_ID + 3;
    public static final int ALERT_DIALOG_NO_REPORTABLE_AD_CLIENTS = BUILDER_BASE_ID + 4;
    public static final int ALERT_DIALOG_NO_ADSENSE_ACCOUNT = BUILDER_BASE_ID + 5;

    /**
     * Context passed to each AlertDialog.Builder, so every cached dialog is built against it.
     */
    private final Context context;
    /**
     * Lazily created dialog caches; each stays null until its getter first runs, and hideQuietly
     * skips the null ones.
     */
    private AlertDialog accountDisapproved;
    private AlertDialog accountPendingApproval;
    private AlertDialog networkError;
    private AlertDialog noReportableAdClients;
    private AlertDialog notAdsenseAccount;
    private AlertDialog addAccount;
    private AlertDialog accountError;
    private AlertDialog chooseAccount;
    private AlertDialog noAccounts;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Hides every cached dialog that is showing, skipping dialogs that were never requested.
     * Hiding keeps the instance cached, so a later getter call returns it again and it can be
     * shown once more.
     */
    public void hideAll() {
        hideQuietly(accountDisapproved);
        hideQuietly(accountPendingApproval);
        hideQuietly(networkError);
        hideQuietly(noReportableAdClients);
        hideQuietly(notAdsenseAccount);
        hideQuietly(addAccount);
        hideQuietly(accountError);
        hideQuietly(chooseAccount);
        hideQuietly(noAccounts);
    }

    private void hideQuietly(@Nullable AlertDialog dialog) {
        // Any error from isShowing or hide is logged as a warning and dropped, so one failing
        // dialog does not stop hideAll from reaching the rest.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.hide();
            }
        }
        catch (Throwable t) {
            Log.w(Application.LOG_TAG, "Swallowing an error during dialog hide: " + t);
        }
    }

    /**
     * Adapts a click listener to a cancel listener: when a cancelable dialog is cancelled, for
     * example with the back key, the listener is called with BUTTON_POSITIVE as the button. The
     * listener therefore cannot tell a cancel from a positive click.
     */
    private static DialogInterface.OnCancelListener onCancelListenerForClickListener(final DialogInterface.OnClickListener listener) {
        return new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
            }
        };
    }

    public AlertDialog getAccountDisapprovedDialog(DialogInterface.OnClickListener continuation) {
        // Built only once, so on later calls the continuation argument is ignored and the first
        // one stays attached. checkNotNull rejects a null continuation only during this first
        // build, before the cancel adapter wraps it.
        if (accountDisapproved == null) {
            accountDisapproved = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_account_disapproved_title)
                    .setMessage(R.string.alert_account_disapproved_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_account_disapproved_ok, Preconditions.checkNotNull(continuation)).
                            setOnCancelListener(onCancelListenerForClickListener(continuation))
                    .create();
        }

        return accountDisapproved;
    }

    public AlertDialog getAccountPendingApprovalDialog(DialogInterface.OnClickListener continuation) {
        if (accountPendingApproval == null) {
            accountPendingApproval = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_account_pending_approval_title)
                    .setMessage(R.string.alert_account_pending_approval_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_account_pending_approval_ok, Preconditions.checkNotNull(continuation)).
                            setOnCancelListener(onCancelListenerForClickListener(continuation))
                    .create();
        }

        return accountPendingApproval;
    }

    /**
     * Uses the no-account title and body, but the no-adclients label for its OK button.
     */
    public AlertDialog createNotAdsenseAccountDialog(DialogInterface.OnClickListener continuation) {
        if (notAdsenseAccount == null) {
            notAdsenseAccount = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_no_account_title)
                    .setMessage(R.string.alert_no_account_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_no_adclients_ok, Preconditions.checkNotNull(continuation)).
                            setOnCancelListener(onCancelListenerForClickListener(continuation))
                    .create();
        }

        return notAdsenseAccount;
    }

    public AlertDialog createNoReportableClientsDialog(DialogInterface.OnClickListener continuation) {
        if (noReportableAdClients == null) {
            noReportableAdClients = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_no_reportable_adclients_title)
                    .setMessage(R.string.alert_no_reportable_adclients_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_no_reportable_adclients_ok, Preconditions.checkNotNull(continuation)).
                            setOnCancelListener(onCancelListenerForClickListener(continuation))
                    .create();
        }

        return noReportableAdClients;
    }

    /**
     * The three listeners map to the positive, neutral and negative buttons, and a cancel runs
     * cancel with BUTTON_POSITIVE as the button. All three must be non-null on the first call;
     * later calls return the same cached dialog with its original listeners.
     */
    public AlertDialog createNetworkErrorDialog(DialogInterface.OnClickListener retry,
                                                DialogInterface.OnClickListener changeAccount,
                                                DialogInterface.OnClickListener cancel) {
        if (networkError == null) {
            networkError = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_network_error_title)
                    .setMessage(R.string.alert_network_error_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_network_error_retry, Preconditions.checkNotNull(retry))
                    .setNeutralButton("Change account", Preconditions.checkNotNull(changeAccount))
                    .setNegativeButton(R.string.alert_network_error_abort, Preconditions.checkNotNull(cancel))
                    .setOnCancelListener(onCancelListenerForClickListener(cancel))
                    .create();
        }

        return networkError;
    }

    /**
     * Built through createDismissableDialog, as are the account-error and no-accounts dialogs, so
     * each has a single dismiss button and no cancel listener. Backing out closes the dialog
     * without running dismiss.
     */
    public AlertDialog createAddAccountDialog(DialogInterface.OnClickListener dismiss) {
        if (addAccount == null) {
            addAccount = createDismissableDialog(R.string.alert_add_account_title, R.string.alert_add_account_body, dismiss);
        }

        return addAccount;
    }

    public AlertDialog createAccountErrorDialog(DialogInterface.OnClickListener dismiss) {
        if (accountError == null) {
            accountError = createDismissableDialog(R.string.alert_account_error_title, R.string.alert_account_error_body, dismiss);
        }

        return accountError;
    }

    public AlertDialog createNoAccountsDialog(DialogInterface.OnClickListener dismiss) {
        if (noAccounts == null) {
            noAccounts = createDismissableDialog(R.string.alert_no_accounts_title, R.string.alert_no_accounts_body, dismiss);
        }

        return noAccounts;
    }

    /**
     * Both listeners must be non-null on the first call. A cancel runs the cancel listener.
     */
    public AlertDialog createChooseAccountDialog(DialogInterface.OnClickListener retry,
                                                 DialogInterface.OnClickListener cancel) {
        if (chooseAccount == null) {
            chooseAccount = new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_choose_account_title)
                    .setMessage(R.string.alert_choose_account_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.alert_choose_account_retry, Preconditions.checkNotNull(retry))
                    .setNegativeButton(R.string.alert_choose_account_cancel, Preconditions.checkNotNull(cancel))
                    .setOnCancelListener(onCancelListenerForClickListener(cancel))
                    .create();
        }

        return chooseAccount;
    }

    /**
     * Builds a fresh, uncached dialog on every call, and the callers store the result; title and
     * body are string resource IDs.
     */
    private AlertDialog createDismissableDialog(int title, int body, DialogInterface.OnClickListener dismiss) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_dismiss, Preconditions.checkNotNull(dismiss))
                .create();
    }
}
