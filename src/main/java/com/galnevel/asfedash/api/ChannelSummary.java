/*
 * Turns a per-channel AdSense report into an immutable, serializable list of typed rows, along
 * with the report's currency and a caller-supplied day count. Each raw row is parsed by position
 * in ChannelReportRow.parseDataRow: two dimension columns (id, name), then the six METRICS columns
 * in order. A request must therefore use one of the dimension pairs defined here together with
 * METRICS. getDataForSeries then selects one metric of a row for a chart series.
 */
package com.galnevel.asfedash.api;

import com.galnevel.asfedash.charts.ChartSeries;
import com.google.api.client.repackaged.com.google.common.base.Throwables;
import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class ChannelSummary implements Serializable {

    /**
     * Passed in by the caller, not read from the report.
     */
    private final int days;
    private final Currency responseCurrency;
    private final List<ChannelReportRow> rows;

    public ChannelSummary(int days, AdsenseReportsGenerateResponse report) {

        this.days = days;
        // Column 2 is EARNINGS, the first metric after the two dimension columns, so its header
        // carries the currency.
        this.responseCurrency = ParseUtils.parseCurrency(report.getHeaders().get(2));
        // copyOf forces the lazy transform, so every row is parsed here. A ParseException surfaces
        // as an unchecked exception from this constructor, and a report with no rows gives an
        // empty list.
        this.rows = ImmutableList.copyOf(Lists.transform(report.getRows() != null ? report.getRows() : Collections.<List<String>>emptyList(), ChannelReportRow.REPORT_DATA_TRANSFORMER));

    }

    public int getDays() {
        return days;
    }


    public List<ChannelReportRow> getRows() {
        return rows;
    }

    public Currency getCurrency() {
        return responseCurrency;
    }

    public static class ChannelReportRow implements Serializable {

        /**
         * The site report asks for DOMAIN_NAME twice so that it also has two dimension columns;
         * the domain fills both id and name.
         */
        public final static ImmutableList<String> SITE_DIMENSIONS = ImmutableList.of("DOMAIN_NAME", "DOMAIN_NAME");
        public final static ImmutableList<String> URL_CHANNEL_DIMENSIONS = ImmutableList.of("URL_CHANNEL_ID", "URL_CHANNEL_NAME");
        public final static ImmutableList<String> CUSTOM_CHANNEL_DIMENSIONS = ImmutableList.of("CUSTOM_CHANNEL_ID", "CUSTOM_CHANNEL_NAME");
        public final static ImmutableList<String> AD_UNIT_DIMENSIONS = ImmutableList.of("AD_UNIT_ID", "AD_UNIT_NAME");
        /**
         * This order must match the order in which parseDataRow reads the metric columns.
         */
        public final static ImmutableList<String> METRICS = ImmutableList.of("EARNINGS", "PAGE_VIEWS", "CLICKS", "PAGE_VIEWS_CTR", "COST_PER_CLICK", "PAGE_VIEWS_RPM");

        static Function<List<String>, ChannelReportRow> REPORT_DATA_TRANSFORMER = new Function<List<String>, ChannelReportRow>() {
            @Nullable
            @Override
            public ChannelReportRow apply(@Nullable List<String> input) {
                try {
                    return parseDataRow(input);
                } catch (ParseException e) {
                    // Function.apply cannot declare the checked ParseException, so
                    // Throwables.propagate rethrows it wrapped in a RuntimeException.
                    throw Throwables.propagate(e);
                }
            }
        };

        static Function<ChannelReportRow, String> ID_INDEXER = new Function<ChannelReportRow, String>() {
            @Nullable
            @Override
            public String apply(@Nullable ChannelReportRow input) {
                return input.id;
            }
        };

        public final String id;
        public final String name;
        public final double earnings;
        public final long pageViews;
        public final long clicks;
        public final double pageViewsCtr;
        public final double cpc;
        public final double pageViewsRpm;


        ChannelReportRow(String id, String name, double earnings, long pageViews, long clicks, double pageViewsCtr, double cpc, double pageViewsRpm) {

            this.id = id;
            this.name = name;
            this.earnings = earnings;
            this.pageViews = pageViews;
            this.clicks = clicks;
            this.pageViewsCtr = pageViewsCtr;
            this.cpc = cpc;
            this.pageViewsRpm = pageViewsRpm;
        }

        /**
         * The chosen field is boxed as a Long for pageViews and clicks and as a Double for the
         * others. Any series not listed below throws IllegalArgumentException.
         */
        Number getDataForSeries(ChartSeries series) {

            Number data = null;
            switch (series) {

                case CLICKS:
                    data = this.clicks;
                    break;

                case CPC:
                    data = this.cpc;
                    break;

                case CTR:
                    data = this.pageViewsCtr;
                    break;

                case PAGEVIEWS:
                    data = this.pageViews;
                    break;

                case REVENUE:
                    data = this.earnings;
                    break;

                case RPM:
                    data = this.pageViewsRpm;
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported series type " + series);
            }

            return data;
        }

        static ChannelReportRow parseDataRow(List<String> apiRow) throws ParseException {

            // Java evaluates the constructor arguments left to right, so the columns are read
            // strictly in order: id, name, EARNINGS, PAGE_VIEWS, CLICKS, PAGE_VIEWS_CTR,
            // COST_PER_CLICK, PAGE_VIEWS_RPM. A row with fewer than eight columns makes next()
            // throw NoSuchElementException, and any extra columns are ignored.
            final Iterator<String> cols = apiRow.iterator();
            final ChannelReportRow row = new ChannelReportRow(

                    cols.next(),
                    cols.next(),
                    ParseUtils.parseDouble(cols.next()),
                    ParseUtils.parseLong(cols.next()),
                    ParseUtils.parseLong(cols.next()),
                    ParseUtils.parseDouble(cols.next()),
                    ParseUtils.parseDouble(cols.next()),
                    ParseUtils.parseDouble(cols.next()));

            return row;
        }
    }
}
