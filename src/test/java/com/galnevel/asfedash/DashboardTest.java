package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManager;

import com.galnevel.asfedash.api.ApiClient;

import java.nio.file.Path;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import adsense.AdsenseStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1024dp")
public class DashboardTest {

    private static final String EMAIL = "publisher@example.com";

    private AdsenseStandIn standIn;

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Starts the stand-in on the data, the account with the token saved, and the Dashboard. */
    private Dashboard start(Path data, String token) throws Exception {
        standIn = Host.standIn(data);
        Host.addAccount(EMAIL, token);
        new Settings(RuntimeEnvironment.getApplication()).edit().setAccountName(EMAIL).commit();
        return Robolectric.buildActivity(Dashboard.class, Intents.createMainIntent()).setup().get();
    }

    private static AlertDialog waitForAlert(final Dashboard dashboard) throws Exception {
        Host.waitFor(() -> dashboard.getClientData() != null || Host.alert() != null);
        return Host.alert();
    }

    private static void assertStarted(Dashboard dashboard, Class<?> activity) {
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loadsTheReportsIntoTheGraphAndChannelPages() throws Exception {
        Dashboard dashboard = start(Host.DATA, "stand-in-token");
        assertNull(waitForAlert(dashboard));

        LocalDate today = LocalDate.now();
        String range = DateTimeFormat.shortDate().print(today.minusMonths(1).withDayOfMonth(1)) + " to "
                + DateTimeFormat.shortDate().print(today.dayOfMonth().withMaximumValue());
        List<String> graphs = Host.pageLines(dashboard, 0);
        assertEquals(6, graphs.size());
        assertEquals("Revenue from " + range, graphs.get(0));
        assertEquals("Clicks from " + range, graphs.get(5));

        // The last seven days of the data file, summed by site and sorted by earnings.
        assertEquals(Arrays.asList("Name | Page views | Clicks | CTR | CPC | RPM | Earnings",
                "example.com | 5,400 | 47 | 0.86% | $0.20 | $1.76 | $9.50",
                "example.org | 1,600 | 10 | 0.63% | $0.20 | $1.31 | $2.10"), Host.pageLines(dashboard, 1));
        assertEquals("Top banner | 4,500 | 38 | 0.83% | $0.20 | $1.69 | $7.65", Host.pageLines(dashboard, 4).get(1));
    }
}
