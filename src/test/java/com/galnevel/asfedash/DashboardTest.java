/*
 * Robolectric tests that run Dashboard against the AdsenseStandIn server on a data file, with the
 * account and its token registered and its name saved in Settings. They cover the rendered pages,
 * token retry, the error and no-account dialogs, and progress across a pause. They also cover
 * cache reuse and forced refresh, the start with no saved account, the dock-mode screen flag and
 * menu, and periodic refresh. getBatchCount is compared between steps to tell fetches from cache
 * hits.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;

import com.galnevel.asfedash.api.ApiClient;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import adsense.AdsenseStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1024dp")
public class DashboardTest {

    private static final String EMAIL = "publisher@example.com";

    private AdsenseStandIn standIn;

    /**
     * Every test assigns standIn, so this stops it without a null check; a new test that leaves it
     * null fails here.
     */
    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Starts the stand-in on the data, the account with the token saved, and the Dashboard. */
    private Dashboard start(Path data, String token) throws Exception {
        prepare(data, token);
        return launch();
    }

    /**
     * The server starts before the account is registered and named, and launch is separate so a
     * test can change things in between, as the network-error test does by stopping the server.
     */
    private void prepare(Path data, String token) throws Exception {
        standIn = Host.standIn(data);
        Host.addAccount(EMAIL, token);
        new Settings(RuntimeEnvironment.getApplication()).edit().setAccountName(EMAIL).commit();
    }

    private static Dashboard launch() {
        return Robolectric.buildActivity(Dashboard.class, Intents.createMainIntent()).setup().get();
    }

    private static AlertDialog waitForAlert(final Dashboard dashboard) throws Exception {
        // Ends on whichever comes first, data or an alert, and returns null when data arrived with
        // no alert.
        Host.waitFor(() -> dashboard.getClientData() != null || Host.alert() != null);
        return Host.alert();
    }

    private static void assertStarted(Dashboard dashboard, Class<?> activity) {
        // Idling runs the click's posted work so the started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loadsTheReportsIntoTheGraphAndChannelPages() throws Exception {
        Dashboard dashboard = start(Host.DATA, "stand-in-token");
        assertNull(waitForAlert(dashboard));

        LocalDate today = LocalDate.now();
        // Expected range: from the first day of the previous month through the last day of the
        // current month, in the locale's short date form.
        String range = DateTimeFormat.shortDate().print(today.minusMonths(1).withDayOfMonth(1)) + " to "
                + DateTimeFormat.shortDate().print(today.dayOfMonth().withMaximumValue());
        List<String> graphs = Host.pageLines(dashboard, 0);
        assertEquals(6, graphs.size());
        assertEquals("Revenue from " + range, graphs.get(0));
        assertEquals("Clicks from " + range, graphs.get(5));

        // The last seven days of the data file, summed by site and sorted by earnings.
        assertEquals(Arrays.asList("Name | Page views | Clicks | CTR | CPC | RPM | Earnings",
                "example.com | 5,400 | 47 | 0.87% | $0.20 | $1.76 | $9.50",
                "example.org | 1,600 | 10 | 0.63% | $0.21 | $1.31 | $2.10"), Host.pageLines(dashboard, 1));
        // Row 0 is the header, so row 1 is the first ad unit on page 4. CTR 38 / 4,500 = 0.84%,
        // CPC $7.65 / 38 = $0.20 and RPM $7.65 / 4,500 × 1,000 = $1.70.
        assertEquals("Top banner | 4,500 | 38 | 0.84% | $0.20 | $1.70 | $7.65", Host.pageLines(dashboard, 4).get(1));
    }

    @Test
    public void aRejectedTokenIsInvalidatedAndTriedOnceMoreThenRetryFetchesAgain() throws Exception {
        // The server rejects stale-token, so the task invalidates it and fetches once more; that
        // attempt fails as well, giving two batches and the network error dialog.
        Dashboard dashboard = start(Host.DATA, "stale-token");
        AlertDialog dialog = waitForAlert(dashboard);

        assertEquals("Network error", shadowOf(dialog).getTitle());
        assertEquals(2, standIn.getBatchCount());
        AccountManager accountManager = AccountManager.get(dashboard);
        // A null peek shows the rejected token was invalidated.
        assertNull(accountManager.peekAuthToken(Host.addAccount(EMAIL, null), ApiClient.API_SCOPE));

        Host.addAccount(EMAIL, "stand-in-token");
        // The positive button is retry, which forces a third fetch, now with a token the server
        // accepts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> dashboard.getClientData() != null);
        assertEquals(3, standIn.getBatchCount());
    }

    @Test
    public void aNetworkErrorOffersChangeAccountAndCancel() throws Exception {
        prepare(Host.DATA, "stand-in-token");
        // With the server stopped before launch, the first fetch fails and the network error
        // dialog appears.
        standIn.stop();
        Dashboard dashboard = launch();
        AlertDialog dialog = waitForAlert(dashboard);
        shadowOf(dashboard).clearNextStartedActivities();

        // Neutral opens ChooseAccount; negative must only close the dialog and start nothing.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertStarted(dashboard, ChooseAccount.class);

        // Clicking the neutral button closed the dialog, so it is shown again before the negative
        // button is tried.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void theProgressComesBackAfterAPauseUnlessTheUserCancelledIt() throws Exception {
        prepare(Host.DATA, "stand-in-token");
        // An executor that drops every task keeps the fetch from finishing, so the progress dialog
        // stays up across the pauses.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class, Intents.createMainIntent()).setup();
        Dialog progress = ShadowDialog.getLatestDialog();

        controller.pause().resume();
        assertTrue(progress.isShowing());
        // After the user cancels, the next resume must not bring the progress back.
        progress.cancel();
        controller.pause().resume();
        assertFalse(progress.isShowing());
    }

    @Test
    public void eachNoAccountReasonShowsItsDialogWhoseOkChoosesAnAccount() throws Exception {
        // Each pair maps a status in the data file to the expected dialog title; the last two
        // reach their own cases in showNoAccountDialog, and the first reaches the default.
        String[][] statuses = { { "noAdSenseAccount", "No AdSense account" },
                { "accountPendingReview", "Account pending approval" },
                { "disapprovedAccount", "Account disapproved" } };
        for (String[] status : statuses) {
            Dashboard dashboard = start(Host.data("status", status[0]), "stand-in-token");
            AlertDialog dialog = waitForAlert(dashboard);
            assertEquals(status[1], shadowOf(dialog).getTitle());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertStarted(dashboard, ChooseAccount.class);
            // Each pass starts a new server and dashboard, so the old server is stopped and the
            // dialog shadows reset, keeping the next wait from seeing the previous dialog.
            standIn.stop();
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void noReportableAdClientsShowsItsDialog() throws Exception {
        // A single ad client with its flag set to false must produce the Nothing to report dialog.
        Dashboard dashboard = start(Host.data("adclient", "ca-pub-1, false"), "stand-in-token");
        Host.waitFor(() -> Host.alert() != null);

        assertEquals("Nothing to report", shadowOf(Host.alert()).getTitle());
    }

    @Test
    public void aValidCacheSkipsTheFetchAndAPullFetchesPastIt() throws Exception {
        final Dashboard first = start(Host.DATA, "stand-in-token");
        Host.waitFor(() -> first.getClientData() != null);

        // A second dashboard launched while the first's data is valid takes it from Storage: the
        // data is equal and the batch count is still one.
        final Dashboard second = launch();
        assertEquals(first.getClientData(), second.getClientData());
        assertEquals(1, standIn.getBatchCount());

        // Calling the pull listener directly forces a fetch past the cache, so a second batch runs
        // and new data replaces the cached one.
        second.getInteractiveRefreshListener().onRefreshStarted(null);
        Host.waitFor(() -> standIn.getBatchCount() == 2 && !second.getClientData().equals(first.getClientData()));
        assertEquals(6, Host.pageLines(second, 0).size());
    }

    @Test
    public void withNoSavedAccountItChoosesOneAndFinishesWhenLeftWithout() throws Exception {
        standIn = Host.standIn(Host.DATA);
        Dashboard dashboard = launch();

        // No account is saved, so onCreate starts the chooser for a result instead of fetching.
        Intent chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(ChooseAccount.class.getName(), chooser.getComponent().getClassName());
        // A cancelled result with still no saved account makes the dashboard finish.
        shadowOf(dashboard).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void inDockModeItKeepsTheScreenOnAndItsMenuOpensSettings() throws Exception {
        standIn = Host.standIn(Host.DATA);
        // Both dock preferences are on, and only the dock launch intent should carry the desk dock
        // category, so only the docked window gets the keep-screen-on flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_dock_mode", true).putBoolean("keep_screen_on_in_dock_mode", true).commit();
        Dashboard docked = Robolectric.buildActivity(Dashboard.class, Intents.createLaunchDockActivityIntent()).setup().get();
        Dashboard main = launch();

        assertTrue((docked.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The menu's single item carries the settings intent, recognised by its preference
        // category.
        assertTrue(menu.getItem(0).getIntent().hasCategory(Intent.CATEGORY_PREFERENCE));
    }

    @Test
    public void itRefreshesEveryAutoRefreshPeriodUntilTheSettingTurnsItOff() throws Exception {
        final Dashboard dashboard = start(Host.DATA, "stand-in-token");
        Host.waitFor(() -> dashboard.getClientData() != null);

        // Moving the main looper 30 minutes ahead runs the posted autoRefresh, which forces a
        // second fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Host.waitFor(() -> standIn.getBatchCount() == 2);

        // A period of 0 minutes must turn refresh off; the preference change reschedules, and
        // nothing should be posted after it.
        PreferenceManager.getDefaultSharedPreferences(dashboard).edit().putString("auto_refresh_minutes", "0").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // The sleep gives any fetch started in the background time to reach the server before the
        // count is checked.
        Thread.sleep(200);
        assertEquals(2, standIn.getBatchCount());
    }
}
