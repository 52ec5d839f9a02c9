/*
 * Turns an AdSense report response with a DATE dimension and six metrics into immutable per-day
 * rows, all parsed when the object is constructed. Each raw row is parsed column by column into a
 * DateReportRow. The rows are kept in report order and also indexed by date for lookups such as
 * ClientData's. Totals and averages go through the same row parser, and the currency comes from
 * the response headers. Parse failures surface from the constructor as unchecked exceptions.
 */
package com.galnevel.asfedash.api;

import com.galnevel.asfedash.charts.ChartSeries;
import com.google.api.client.repackaged.com.google.common.base.Throwables;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Representation for an entire date range report.
 */
public class DateSummary implements Serializable {
    private final LocalDate startDate;
    private final LocalDate endDate;
    protected final List<DateReportRow> orderedRows;
    /**
     * Keyed by each row's date; read directly by ClientData within this package for per-day
     * lookups.
     */
    protected final Map<LocalDate, DateReportRow> rows;
    protected final DateReportRow totals;
    protected final DateReportRow averages;
    private final Currency responseCurrency;

    /**
     * Package-private, so summaries are built only from responses handled in this package. Any
     * ParseException is rethrown unchecked through Throwables.propagate.
     */
    DateSummary(final AdsenseReportsGenerateResponse response) {
        try {
            startDate = ReportDates.parse(response.getStartDate());
            endDate = ReportDates.parse(response.getEndDate());
            // Lists.transform is lazy, and copying into an ImmutableList forces every row to be
            // parsed now, so bad data fails here rather than on a later read. A null row list
            // yields an empty summary.
            orderedRows = ImmutableList.copyOf(
                    Lists.transform(response.getRows() != null ? response.getRows() : Collections.<List<String>>emptyList(),
                            DateReportRow.REPORT_DATA_TRANSFORMER));
            // uniqueIndex throws IllegalArgumentException if two rows share a date; the resulting
            // map keeps report order.
            rows = Maps.uniqueIndex(orderedRows, DateReportRow.DATE_INDEXER);
            totals = DateReportRow.parseDataRow(response.getTotals());
            averages = DateReportRow.parseDataRow(response.getAverages());
            // The second header entry is handed to parseCurrency, which throws
            // IllegalArgumentException when its currency is empty or missing. Currency.getInstance
            // also rejects an unknown code.
            this.responseCurrency = ParseUtils.parseCurrency(response.getHeaders().get(1));
        } catch (final ParseException e) {
            throw Throwables.propagate(e);
        }
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    /**
     * Returns all data stored in this summary, in the order of the report rows.
     *
     * @return (Read-only) list containing data stored in this summary.
     */
    public List<DateReportRow> getData() {
        return orderedRows;
    }

    public DateReportRow getTotals() {
        return totals;
    }

    public DateReportRow getAverages() {
        return averages;
    }

    public Currency getResponseCurrency() {
        return responseCurrency;
    }

    public static class DateReportRow implements Serializable {
        /**
         * Column order of each row: the DATE dimension followed by these metrics, which is exactly
         * the order parseDataRow reads them in.
         */
        public static final ImmutableList<String> DIMENSIONS = ImmutableList.of("DATE");
        public static final ImmutableList<String> METRICS = ImmutableList.of(
                "EARNINGS", "PAGE_VIEWS", "CLICKS", "PAGE_VIEWS_CTR", "COST_PER_CLICK", "PAGE_VIEWS_RPM");

        /**
         * Adapts parseDataRow to a Guava Function, which cannot throw checked exceptions, by
         * wrapping ParseException unchecked.
         */
        static Function<List<String>, DateReportRow> REPORT_DATA_TRANSFORMER = new Function<List<String>, DateReportRow>() {
            @Override
            public @Nullable DateReportRow apply(@Nullable final List<String> reportRow) {
                try {
                    return parseDataRow(reportRow);
                } catch (final ParseException e) {
                    throw Throwables.propagate(e);
                }
            }
        };

        static Function<DateReportRow, LocalDate> DATE_INDEXER = new Function<DateReportRow, LocalDate>() {
            @Override
            public @Nullable LocalDate apply(@Nullable final DateReportRow reportRow) {
                return reportRow.date;
            }
        };

        public final LocalDate date;
        public final double earnings;
        public final long pageViews;
        public final long clicks;
        public final double pageViewsCtr;
        public final double cpc;
        public final double pageViewsRpm;


        DateReportRow(final LocalDate date, final double earnings, final long pageViews,
                      final long clicks, final double pageViewsCtr, final double cpc, final double pageViewsRpm) {
            this.date = date;
            this.earnings = earnings;
            this.pageViews = pageViews;
            this.clicks = clicks;
            this.pageViewsCtr = pageViewsCtr;
            this.cpc = cpc;
            this.pageViewsRpm = pageViewsRpm;
        }

        /**
         * Maps a chart type to the matching field. Counts come back boxed as Long and rates as
         * Double, and callers convert them with doubleValue.
         */
        Number getDataForSeries(final ChartSeries series) {
            final Number ret;
            switch (series) {
                case CLICKS:
                    ret = clicks;
                    break;

                case CPC:
                    ret = cpc;
                    break;

                case CTR:
                    ret = pageViewsCtr;
                    break;

                case PAGEVIEWS:
                    ret = pageViews;
                    break;

                case REVENUE:
                    ret = earnings;
                    break;

                case RPM:
                    ret = pageViewsRpm;
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported series type " + series);
            }
            return ret;
        }

        static DateReportRow parseDataRow(final List<String> apiRow) throws ParseException {
            // Columns are consumed strictly in order. A row with fewer than seven entries throws
            // NoSuchElementException, and extra entries are ignored. Empty numeric cells become 0,
            // and an empty date cell becomes null.
            final Iterator<String> columnIterator = apiRow.iterator();
            return new DateSummary.DateReportRow(
                    ParseUtils.parseLocalDate(columnIterator.next()),  // DATE
                    ParseUtils.parseDouble(columnIterator.next()),  // EARNINGS
                    ParseUtils.parseLong(columnIterator.next()),  // PAGE_VIEWS
                    ParseUtils.parseLong(columnIterator.next()),  // CLICKS
                    ParseUtils.parseDouble(columnIterator.next()),  // PAGE_VIEWS_CTR
                    ParseUtils.parseDouble(columnIterator.next()),  // COST_PER_CLICK
                    ParseUtils.parseDouble(columnIterator.next())  // PAGE_VIEWS_RPM
            );
        }
    }
}
