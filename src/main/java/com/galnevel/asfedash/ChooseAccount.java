/*
 * Lists accounts from AccountLoader and lets the user pick one, validating the choice in a
 * background task behind a progress indicator before saving it. The tapped account's name is kept
 * in selectedAccount so it can be validated again when an activity started through launchIntent
 * returns with request code 0. The tracker is rebuilt on every onResume, as either a demo source
 * or a lookup on the application's executor. It is stopped on pause, before launching an intent
 * and when saving. saveAccount writes the name to settings, reports RESULT_OK and finishes, and
 * dialogs are created by numeric id through onCreateDialog.
 */
package com.galnevel.asfedash;

import android.accounts.Account;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.galnevel.asfedash.account.AccountLoader;
import com.galnevel.asfedash.account.AccountLookup;
import com.galnevel.asfedash.account.AccountTracker;
import com.galnevel.asfedash.account.DemoAccountSource;

import java.util.concurrent.ExecutorService;

public class ChooseAccount extends ListActivity {
    ArrayAdapter<Account> accountAdapter;
    Progress progress;
    AccountTracker tracker;
    /**
     * Name from the last tapped list row; it stays null until a row is tapped, and while it is
     * null a returning activity triggers no validation.
     */
    String selectedAccount;
    private AlertDialogBuilder accountDialogs;
    private Settings settings;
    private AccountLoader accountLoader;
    /**
     * Each listener is created once and shared by every dialog that uses it.
     */
    private final DialogInterface.OnClickListener dismissListener = new DismissListener(this);
    private final DialogInterface.OnClickListener retryListener = new RetryListener(this);
    private final DialogInterface.OnClickListener cancelListener = new CancelListener(this);

    public final void launchIntent(Intent intent) {
        // Requires onResume to have run, because the tracker is only created there.
        tracker.stop();

        // Clear the new-task flag so the result is delivered back to this activity
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

        // A SecurityException from starting the activity is caught, so this screen stays open.
        try {
            startActivityForResult(intent, 0);
        } catch (SecurityException e) {
            com.a.b.c.j.a(e);
        }
    }

    public final void saveAccount(String account) {
        // The tracker is stopped and the result set before finish, so the caller receives
        // RESULT_OK.
        settings.edit().setAccountName(account).apply();
        tracker.stop();
        setResult(RESULT_OK);
        finish();
    }

    public final void validateAccount(String account) {
        // Null is ignored, which covers a launched activity returning before any row was tapped.
        if (account != null) {
            accountDialogs.hideAll();
            progress.showProgress(R.string.dashboard_progress_valid_account);
            new ValidateAccountTask(this, account).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        super.onActivityResult(requestCode, result, intent);

        switch (requestCode) {
        // The result code is not checked, so any return from request 0 validates the selected
        // account again.
        case 0:
            validateAccount(selectedAccount);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new Settings(this);
        accountDialogs = new AlertDialogBuilder(this);
        progress = new Progress(this);

        setTitle(R.string.alert_choose_account_title);
        setContentView(R.layout.choose_account);

        accountLoader = new AccountLoader(this);

        Button addAccount = (Button)findViewById(R.id.choose_account_add);
        addAccount.setOnClickListener(new AddAccountListener(this));

        this.accountAdapter = new AccountAdapter(this, this);
        setListAdapter(accountAdapter);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // Ids 1, 2, 3 and 5 have dialogs; any other id falls through to Activity, whose default
        // returns null.
        switch (dialogId) {
        case 1:
            dialog = accountDialogs.createAddAccountDialog(dismissListener);
            break;
        case 2:
            dialog = accountDialogs.createAccountErrorDialog(dismissListener);
            break;
        case 3:
            // Only this dialog offers retry and cancel instead of a plain dismiss.
            dialog = accountDialogs.createChooseAccountDialog(retryListener, cancelListener);
            break;
        case 5:
            dialog = accountDialogs.createNoAccountsDialog(dismissListener);
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progress.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Stored before validating so the same name can be validated again after a launched
        // activity returns.
        selectedAccount = accountAdapter.getItem(position).name;
        validateAccount(selectedAccount);
    }

    @Override
    protected void onPause() {
        super.onPause();
        progress.onPause();
        tracker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        progress.onResume();

        ExecutorService backgroundExecutor = ((Application)this.getApplication()).getExecutor();
        // Building a new tracker on each resume picks up any change to demo mode made while this
        // screen was paused.
        tracker = settings.isDemoMode() ? new DemoAccountSource() : new AccountLookup(this,
                backgroundExecutor);
        accountLoader.load(new AccountsLoadedCallback(this));
    }
}
