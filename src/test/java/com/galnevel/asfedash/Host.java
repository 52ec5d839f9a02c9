package com.galnevel.asfedash;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galnevel.asfedash.api.ApiClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import adsense.AdsenseStandIn;

/** The host's part for the tests and the start: the stand-in, the device's accounts, the UI thread. */
final class Host {

    /**
     * The path is relative, so it resolves against the working directory; the tests and Start must
     * run from the project root, as mvn does.
     */
    static final Path DATA = Path.of("stubs/adsense/data.txt");

    private Host() {
    }

    /** Starts the AdSense stand-in on a data file and points the AdSense client at it. */
    static AdsenseStandIn standIn(Path data) throws Exception {
        AdsenseStandIn standIn = new AdsenseStandIn(data);
        System.setProperty("adsense.root_url", standIn.getRootUrl());
        return standIn;
    }

    /** A data file like the shipped one with one setting changed. */
    static Path data(String name, String value) throws Exception {
        Path file = Files.createTempFile("adsense", ".txt");
        // The (?m) flag makes ^ and $ match one line, so only the first name= line is replaced,
        // and a name absent from the file leaves the copy unchanged. The value is replacement
        // text, so a $ or \ in it is read as group syntax.
        Files.write(file, Files.readString(DATA).replaceFirst("(?m)^" + name + "=.*$", name + "=" + value).getBytes());
        return file;
    }

    /** Adds a Google account to the device, with an AdSense token when one is given. */
    static Account addAccount(String name, String token) {
        Account account = new Account(name, "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account goes in through Robolectric's shadow. With a null token, none is stored for
        // the account.
        shadowOf(accountManager).addAccount(account);
        if (token != null) {
            accountManager.setAuthToken(account, ApiClient.API_SCOPE, token);
        }
        return account;
    }

    /** Runs the UI thread until the condition holds; background work goes on meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // This allows up to 1000 rounds of 10 ms, about 10 s plus the idle time. Idling runs the
        // tasks posted to the main looper, and the sleep lets background threads progress.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a condition met by the final round's tasks still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.call()) {
            throw new AssertionError("Timed out");
        }
    }

    /** The alert dialog showing now, other than a progress dialog; else null. */
    static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog, so it is excluded here. Only the latest alert is
        // looked at, so an earlier one still showing is not reported.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** One line a cell of the graph grid or row of a channel table, its texts joined. */
    static List<String> pageLines(Dashboard dashboard, int page) {
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.dashboard_pager);
        Fragment fragment = dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        View view = fragment.getView();
        // Page 0 is taken to hold the grid; every other page is taken to hold a table.
        ViewGroup list = page == 0 ? find(view, GridView.class) : find(view, TableLayout.class);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(list.getChildAt(i), texts);
            // A child with no text, such as a divider, adds no line.
            if (!texts.isEmpty()) {
                lines.add(String.join(" | ", texts));
            }
        }
        return lines;
    }

    /**
     * This is a depth-first search in child order that includes the view itself; it gives null
     * when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Texts come in child order, depth first. The children of a view that is a TextView are not
     * searched.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
