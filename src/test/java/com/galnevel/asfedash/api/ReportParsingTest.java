/*
 * Builds report responses by hand and checks how the parsers read them: channel rows, the required
 * currency, daily chart points spanning two monthly reports, and the reason picked from a JSON
 * error's list.
 */
package com.galnevel.asfedash.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnevel.asfedash.charts.ChartSeries;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.steema.teechart.styles.Area;
import com.steema.teechart.styles.Series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportParsingTest {

    /**
     * Gives one header per dimension and then only an EARNINGS header with the currency. The
     * totals and averages share one list: a blank under each dimension, then six fixed metric
     * values that begin with earnings of 12.5. The dates cover one month.
     */
    private static AdsenseReportsGenerateResponse report(String currency, List<List<String>> rows, String... dimensions) {
        List<AdsenseReportsGenerateResponse.Headers> headers = new ArrayList<AdsenseReportsGenerateResponse.Headers>();
        for (String dimension : dimensions) {
            headers.add(new AdsenseReportsGenerateResponse.Headers().setName(dimension));
        }
        headers.add(new AdsenseReportsGenerateResponse.Headers().setName("EARNINGS").setCurrency(currency));
        List<String> totals = new ArrayList<String>(Collections.nCopies(dimensions.length, ""));
        totals.addAll(Arrays.asList("12.5", "100", "4", "0.04", "3.125", "125"));
        return new AdsenseReportsGenerateResponse().setHeaders(headers).setRows(rows).setTotals(totals)
                .setAverages(totals).setStartDate("2026-11-01").setEndDate("2026-11-30");
    }

    @Test
    public void channelRowsParseWithEmptyCellsAsZeroAndNoRowsAsEmpty() {
        // After the ID and NAME cells come six metric cells; the empty ones, page views among
        // them, must read as 0, while earnings read 1.5 and clicks 3.
        ChannelSummary summary = new ChannelSummary(7, report("EUR",
                List.of(List.of("id", "Name", "1.5", "", "3", "", "0.5", "")), "ID", "NAME"));

        ChannelSummary.ChannelReportRow row = summary.getRows().get(0);
        assertEquals("Name", row.name);
        assertEquals(1.5, row.earnings, 0);
        assertEquals(0, row.pageViews);
        assertEquals(3, row.clicks);
        assertEquals("EUR", summary.getCurrency().getCurrencyCode());
        assertTrue(new ChannelSummary(7, report("EUR", null, "ID", "NAME")).getRows().isEmpty());
    }

    @Test
    public void aReportWithoutCurrencyIsRejected() {
        try {
            // With no currency on the EARNINGS header the constructor throws
            // IllegalArgumentException; fail runs only if it does not.
            new AggregateRevenueSummary(report(null, null));
            fail("parsed");
        } catch (IllegalArgumentException expected) {
        }
        // Once USD is set, earnings are read from the totals row, giving 12.5.
        assertEquals(12.5, new AggregateRevenueSummary(report("USD", null)).getEarnings(), 0);
    }

    @Test
    public void fillChartSeriesPlotsEachDayAndMissingDaysAsZero() {
        ClientData data = new ClientData();
        // Last month has 30 November at 2.5 and this month has 2 December at 4, so the range below
        // needs both reports.
        data.setLastMonth(new DateSummary(report("USD", List.of(List.of("2026-11-30", "2.5", "10", "1", "0.1", "2.5", "250")), "DATE")));
        data.setThisMonth(new DateSummary(report("USD", List.of(List.of("2026-12-02", "4", "20", "", "", "", "")), "DATE")));

        // Five days give one point each: 29 November has no row (0), 30 November gives 2.5, 1
        // December gives 0, 2 December gives 4 and 3 December gives 0.
        Series series = data.fillChartSeries(ChartSeries.REVENUE, new Area(), new LocalDate(2026, 11, 29), new LocalDate(2026, 12, 3));

        double[] earnings = new double[series.getCount()];
        for (int i = 0; i < earnings.length; i++) {
            earnings[i] = series.getYValue(i);
        }
        // Arrays.equals compares the doubles exactly, so each point must be the parsed figure
        // unchanged.
        assertTrue(Arrays.equals(new double[] { 0, 2.5, 0, 4, 0 }, earnings));
    }

    private static GoogleJsonError error(String... reasons) {
        List<GoogleJsonError.ErrorInfo> infos = new ArrayList<GoogleJsonError.ErrorInfo>();
        for (String reason : reasons) {
            GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
            info.setReason(reason);
            infos.add(info);
        }
        GoogleJsonError error = new GoogleJsonError();
        error.setErrors(infos);
        return error;
    }

    @Test
    public void theReasonIsTheFirstKnownOneElseUnknown() {
        // authError is passed over, and disapprovedAccount wins over the later noAdSenseAccount
        // because it comes first.
        assertEquals(NoAdsenseAccountException.Reason.ACCOUNT_DISAPPROVED,
                NoAdsenseAccountException.getReason(error("authError", "disapprovedAccount", "noAdSenseAccount")));
        assertEquals(NoAdsenseAccountException.Reason.UNKNOWN, NoAdsenseAccountException.getReason(error("authError")));
        // A null error is accepted and gives UNKNOWN.
        assertEquals(NoAdsenseAccountException.Reason.UNKNOWN, NoAdsenseAccountException.getReason(null));
    }
}
