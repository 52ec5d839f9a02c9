/*
 * Drives the main report screen. On create it either sends the user to pick an account or loads
 * report data for the saved one. load shows a cached ClientData from Storage when one is returned;
 * otherwise it shows progress and runs a FetchTask. That task caches its result with an expiry one
 * auto-refresh period ahead, then hands it to show, which installs a fresh pager adapter. Failures
 * become dialogs whose buttons retry, choose another account or dismiss. A Handler reposts a
 * forced refresh while the activity is resumed and the settings allow it.
 */
package com.galnevel.asfedash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.galnevel.asfedash.ChannelsFragment.ChannelType;
import com.galnevel.asfedash.account.AccountTracker;
import com.galnevel.asfedash.api.AdsenseApiClient;
import com.galnevel.asfedash.api.ApiClient;
import com.galnevel.asfedash.api.ClientData;
import com.galnevel.asfedash.api.InvalidTokenException;
import com.galnevel.asfedash.api.NoAdsenseAccountException;
import com.galnevel.asfedash.storage.Storage;
import com.galnevel.asfedash.storage.StorageImpl;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The launcher activity: pages of graphs and channel tables for the saved account's report data,
 * fetched off the UI thread and cached until the next auto refresh is due.
 */
public class Dashboard extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code that onActivityResult matches to recognise the account chooser's reply.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 1;
    /**
     * Order matters: index 0 is the graph grid, and each later index i maps to
     * ChannelType.values()[i - 1], so these titles must line up with ChannelType.
     */
    private static final int[] PAGE_TITLES = { R.string.page_graphs, R.string.page_sites,
            R.string.page_custom_channels, R.string.page_url_channels, R.string.page_ad_units };

    private Settings settings;
    private Storage storage;
    private ApiClient apiClient;
    private Progress progress;
    private AlertDialogBuilder alerts;
    private ViewPager pager;
    /**
     * Data currently shown; null until the first cache hit or successful fetch, which the tests
     * poll for through getClientData.
     */
    private ClientData clientData;
    /**
     * True only between onResume and onPause; while false, scheduleAutoRefresh posts nothing, so a
     * preference change in the background starts no timer.
     */
    private boolean resumed;
    private final Handler handler = new Handler();

    /**
     * Forces a fetch past the cache and then posts itself again, so refreshes repeat once per
     * period for as long as it stays scheduled.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            load(true);
            scheduleAutoRefresh();
        }
    };

    private final OnRefreshListener interactiveRefreshListener = new OnRefreshListener() {
        @Override
        public void onRefreshStarted(View view) {
            load(true);
        }
    };

    private final DialogInterface.OnClickListener chooseAccount = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            chooseAccount();
        }
    };

    private final DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            load(true);
        }
    };

    private final DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new Settings(this);
        storage = new StorageImpl(this);
        apiClient = new AdsenseApiClient(this);
        progress = new Progress(this);
        alerts = new AlertDialogBuilder(this);

        setContentView(R.layout.dashboard);
        pager = (ViewPager) findViewById(R.id.dashboard_pager);
        // With five titles the limit is 4, so every page stays alive and swiping never rebuilds a
        // page's fragment.
        pager.setOffscreenPageLimit(PAGE_TITLES.length - 1);

        // Registering here means later changes to the screen-on settings also reach
        // applyKeepScreenOn through onSharedPreferenceChanged.
        settings.listenForChanges(this);
        applyKeepScreenOn();

        // With no saved account nothing is loaded yet; loading waits for the chooser to return
        // RESULT_OK.
        if (settings.getAccountName() == null) {
            chooseAccount();
        } else {
            load(false);
        }
    }

    public ClientData getClientData() {
        return clientData;
    }

    public OnRefreshListener getInteractiveRefreshListener() {
        return interactiveRefreshListener;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // applyKeepScreenOn reads getIntent, so the new intent must be stored first for a dock
        // launch to take effect.
        setIntent(intent);
        applyKeepScreenOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        progress.onResume();
        // Each resume starts a full period again rather than keeping the time left from before the
        // pause.
        scheduleAutoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        progress.onPause();
        handler.removeCallbacks(autoRefresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.destroy();
        progress.onDestroy();
        alerts.hideAll();
        apiClient.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_settings).setIntent(Intents.createSettingsIntent());
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        applyKeepScreenOn();
        // Any preference change drops the pending run and posts a new one, so a new period, or
        // refresh turned off, takes effect at once.
        scheduleAutoRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                load(false);
            } else if (settings.getAccountName() == null) {
                finish();
            }
        }
    }

    private void chooseAccount() {
        startActivityForResult(new Intent(this, ChooseAccount.class), REQUEST_CHOOSE_ACCOUNT);
    }

    /**
     * Keeps the screen on when the settings say so, or when docked with dock mode and its own
     * keep-screen-on setting both set.
     */
    private void applyKeepScreenOn() {
        // For example, a dock launch with dock mode on but its keep-screen-on setting off gives
        // docked false, and the flag is then set only if the general keep-screen-on setting is on.
        boolean docked = getIntent().hasCategory(Intent.CATEGORY_DESK_DOCK) && settings.getEnableDockMode()
                && settings.getKeepScreenOnInDockMode();
        if (settings.getKeepScreenOn() || docked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void scheduleAutoRefresh() {
        // Removing first keeps at most one autoRefresh queued, however often this is called.
        handler.removeCallbacks(autoRefresh);
        if (resumed && settings.shouldAutoRefresh()) {
            handler.postDelayed(autoRefresh, settings.getAutoRefreshMillis());
        }
    }

    /**
     * Shows the cached data while it is valid, unless forced; else fetches it again.
     */
    private void load(boolean force) {
        String accountName = settings.getAccountName();
        // Forced loads skip Storage; otherwise Storage is asked for data valid at the current
        // time, and null means a fetch is needed.
        ClientData cached = force ? null : storage.getClientData(accountName, System.currentTimeMillis());
        if (cached != null) {
            show(cached);
        } else {
            progress.showProgress(R.string.dashboard_progress_loading);
            // A new task starts on each call; the account name is captured now, so the task stores
            // its result under the account it fetched for.
            new FetchTask(accountName).execute();
        }
    }

    private void show(ClientData data) {
        clientData = data;
        // This dialog only informs: the data is still kept and paged below it.
        if (!data.hasAdsenseAccount()) {
            alerts.createNoReportableClientsDialog(dismiss).show();
        }
        // A new adapter makes every page build its view again from the new data.
        pager.setAdapter(new Pages());
    }

    private void showNoAccountDialog(NoAdsenseAccountException e) {
        // Pending and disapproved accounts have their own dialogs, and every other reason gets the
        // generic one; the OK button of each opens the chooser.
        switch (e.getReason()) {
            case ACCOUNT_PENDING_APPROVAL:
                alerts.getAccountPendingApprovalDialog(chooseAccount).show();
                break;
            case ACCOUNT_DISAPPROVED:
                alerts.getAccountDisapprovedDialog(chooseAccount).show();
                break;
            default:
                alerts.createNotAdsenseAccountDialog(chooseAccount).show();
                break;
        }
    }

    /**
     * Fetches the account's data with an AdSense token. A rejected token is invalidated and the
     * fetch tried once more with a new one.
     */
    private class FetchTask extends AsyncTask<Void, Void, Object> {

        private final String accountName;

        FetchTask(String accountName) {
            this.accountName = accountName;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Runs on a background thread, where AccountManager's blocking token calls are
            // allowed.
            AccountManager accountManager = AccountManager.get(Dashboard.this);
            Account account = new Account(accountName, AccountTracker.GOOGLE_ACCOUNT_TYPE);
            try {
                try {
                    return apiClient.fetchData(accountManager.blockingGetAuthToken(account, ApiClient.API_SCOPE, true));
                } catch (InvalidTokenException e) {
                    // Invalidating drops the cached token so the next blockingGetAuthToken yields
                    // a new one. A second rejection is not caught here and reaches the outer catch
                    // as a failure.
                    accountManager.invalidateAuthToken(AccountTracker.GOOGLE_ACCOUNT_TYPE, e.getToken());
                    return apiClient.fetchData(accountManager.blockingGetAuthToken(account, ApiClient.API_SCOPE, true));
                }
            } catch (Exception e) {
                // Returning the exception as the result carries it to onPostExecute on the UI
                // thread, where it is sorted by type.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Progress is closed first, whatever the outcome.
            progress.onDestroy();
            if (result instanceof ClientData) {
                ClientData data = (ClientData) result;
                // Expiry is now plus one auto-refresh period: data fetched at time t with a
                // 30-minute period is served by non-forced loads until t + 30 min.
                storage.setClientData(accountName, System.currentTimeMillis() + settings.getAutoRefreshMillis(), data);
                show(data);
            } else if (result instanceof NoAdsenseAccountException) {
                showNoAccountDialog((NoAdsenseAccountException) result);
            } else {
                // Anything else, including a second token rejection, is logged and offered retry,
                // another account or dismiss.
                Log.w(Application.LOG_TAG, "Fetching the reports failed", (Exception) result);
                alerts.createNetworkErrorDialog(retry, chooseAccount, dismiss).show();
            }
        }
    }

    private class Pages extends FragmentPagerAdapter {

        Pages() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // For example, position 2 builds a ChannelsFragment for ChannelType.values()[1].
            return position == 0 ? new GraphGridFragment() : new ChannelsFragment(ChannelType.values()[position - 1]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }
    }
}
