/*
 * Collects one client's report results (ad clients, channel, revenue and date summaries, and user
 * data) into a serializable object that is filled through setters after construction. isValid
 * reports whether the core fields have been set. Callers should check it before the date lookups,
 * because getReportRow, getStartDate and getEndDate read thisMonth and lastMonth directly. Per-day
 * values are found by searching thisMonth, then lastMonth, and fall back to zero for days in
 * neither. fillChartSeries walks a date range through the same lookup to fill a chart series.
 * Equality and hashing rest only on the creation timestamp.
 */
package com.galnevel.asfedash.api;

import com.galnevel.asfedash.charts.ChartSeries;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.steema.teechart.styles.Series;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Serializable holder for all report data of a client.
 */
public class ClientData implements Serializable {
    /** Timestamp when this object was created. Should be set when this instance is created. */
    private final long timestamp;
    private List<String> adClients;
    private ChannelSummary customChannelSummary;
    private ChannelSummary urlChannelSummary;
    private AggregateRevenueSummary ytdRevenue;
    private AggregateRevenueSummary lifetimeRevenue;
    private DateSummary today;
    private DateSummary yesterday;
    private DateSummary thisMonth;
    private DateSummary lastMonth;
    private DateSummary last14Days;
    private ChannelSummary adUnitSummary;
    private ChannelSummary siteSummary;
    private UserData userData;

    public ClientData() {
        // Milliseconds since the epoch at construction; this is the sole input to equals and
        // hashCode.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Checks whether this object is valid, based on whether all of its field are populated.
     *
     * @return Whether this object is in a valid state.
     */
    public boolean isValid() {
        // last14Days, adUnitSummary and siteSummary are not part of this check, so an object that
        // passes may still have them null.
        return userData != null
                && adClients != null
                && customChannelSummary != null
                && urlChannelSummary != null
                && ytdRevenue != null
                && lifetimeRevenue != null
                && today != null
                && yesterday != null
                && thisMonth != null
                && lastMonth != null;
    }

    public boolean hasAdsenseAccount() {
        // An empty list means the client has no ad clients; adClients must already be set, or this
        // throws NullPointerException.
        return !adClients.isEmpty();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<String> getAdClients() {
        return adClients;
    }

    public void setAdClients(List<String> adClients) {
        this.adClients = adClients;
    }

    public ChannelSummary getCustomChannelSummary() {
        return customChannelSummary;
    }

    public void setCustomChannelSummary(ChannelSummary customChannelSummary) {
        this.customChannelSummary = customChannelSummary;
    }

    public ChannelSummary getUrlChannelSummary() {
        return urlChannelSummary;
    }

    public void setUrlChannelSummary(ChannelSummary urlChannelSummary) {
        this.urlChannelSummary = urlChannelSummary;
    }

    public AggregateRevenueSummary getYtdRevenue() {
        return ytdRevenue;
    }

    public void setYtdRevenue(AggregateRevenueSummary ytdRevenue) {
        this.ytdRevenue = ytdRevenue;
    }

    public AggregateRevenueSummary getLifetimeRevenue() {
        return lifetimeRevenue;
    }

    public void setLifetimeRevenue(AggregateRevenueSummary lifetimeRevenue) {
        this.lifetimeRevenue = lifetimeRevenue;
    }

    public DateSummary getToday() {
        return today;
    }

    public void setToday(DateSummary today) {
        this.today = today;
    }

    public DateSummary getYesterday() {
        return yesterday;
    }

    public void setYesterday(DateSummary yesterday) {
        this.yesterday = yesterday;
    }

    public DateSummary getThisMonth() {
        return thisMonth;
    }

    public void setThisMonth(DateSummary thisMonth) {
        this.thisMonth = thisMonth;
    }

    public DateSummary getLastMonth() {
        return lastMonth;
    }

    public void setLastMonth(DateSummary lastMonth) {
        this.lastMonth = lastMonth;
    }

    /**
     * Returns the first date in the range of dates that the data in this object cover.
     *
     * @return First date covered by data in this object.
     */
    public LocalDate getStartDate() {
        // The covered range runs from the start of lastMonth to the end of thisMonth (see
        // getEndDate), so both summaries must be set.
        return lastMonth.getStartDate();
    }

    /**
     * Returns the last date in the range of dates that the data in this object cover.
     *
     * @return Last date covered by data in this object.
     */
    public LocalDate getEndDate() {
        return thisMonth.getEndDate();
    }

    /**
     * thisMonth is searched first, so a date present in both summaries takes its row from
     * thisMonth. A date in neither gives null, which every getter below turns into zero.
     */
    private DateSummary.DateReportRow getReportRow(final LocalDate date) {
        DateSummary.DateReportRow row = thisMonth.rows.get(date);
        if (row == null) {
            row = lastMonth.rows.get(date);
        }
        return row;
    }

    public double getEarnings(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        // A missing day reads as zero instead of failing; for example, a date outside both months
        // returns 0.0 earnings.
        return row != null ? row.earnings : 0;
    }

    public long getPageViews(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        return row != null ? row.pageViews : 0;
    }

    public long getClicks(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        return row != null ? row.clicks : 0;
    }

    public double getPageViewsCtr(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        return row != null ? row.pageViewsCtr : 0;
    }

    public double getCpc(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        return row != null ? row.cpc : 0;
    }

    public double getPageViewsRpm(final LocalDate date) {
        final DateSummary.DateReportRow row = getReportRow(date);
        return row != null ? row.pageViewsRpm : 0;
    }

    /**
     * Fill the passed series with one value of the given type per day from startDate to endDate,
     * using zero for days without data.
     *
     * @param dataType Type of data to put into the series.
     * @param series Series to fill with data.
     */
    public Series fillChartSeries(ChartSeries dataType, Series series, LocalDate startDate, LocalDate endDate) {
        // Null points in the series are given the value 0.0.
        series.setDefaultNullValue(0.0);
        LocalDate statsDate = startDate;
        // Both ends are inclusive: a start on the 30th and an end two days later add three points.
        // A startDate after endDate adds none and returns the same series with only the default
        // value set.
        while (!statsDate.isAfter(endDate)) {
            final DateSummary.DateReportRow row = getReportRow(statsDate);
            // Each day uses the same thisMonth-then-lastMonth lookup as the getters.
            // getDataForSeries picks the metric and throws IllegalArgumentException for an
            // unsupported ChartSeries.
            series.add(ReportDates.toDateTime(statsDate), row != null ? row.getDataForSeries(dataType).doubleValue() : 0);
            statsDate = statsDate.plusDays(1);
        }
        return series;
    }

    @Override
    public int hashCode() {
        // Two instances built in the same millisecond hash and compare equal whatever their
        // contents, and no setter changes either result.
        return Objects.hashCode(timestamp);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean ret = true;
        if (this == obj) {
            ret = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            ret = false;
        } else {
            final ClientData other = (ClientData) obj;
            ret = Objects.equal(this.timestamp, other.timestamp);
        }
        return ret;
    }

    @Override
    public String toString() {
        // Prints the timestamp and the fields that isValid checks.
        return MoreObjects.toStringHelper(this)
                .add("timestamp", timestamp)
                .add("adClients", adClients)
                .add("userData", userData)
                .add("customChannelSummary", customChannelSummary)
                .add("urlChannelSummary", urlChannelSummary)
                .add("ytdRevenue", ytdRevenue)
                .add("lifetimeRevenue", lifetimeRevenue)
                .add("today", today)
                .add("yesterday", yesterday)
                .add("thisMonth", thisMonth)
                .add("lastMonth", lastMonth)
                .toString();
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData user) {
        this.userData = user;
    }

    public DateSummary getLast14Days() {
        return last14Days;
    }


    public void setLast14Days(final DateSummary last14Days) {
        this.last14Days = last14Days;
    }

    public void setAdUnitSummary(ChannelSummary adUnitSummary) {
        this.adUnitSummary = adUnitSummary;
    }

    public ChannelSummary getAdUnitSummary() {
        return adUnitSummary;
    }

    public void setSiteSummary(ChannelSummary siteSummary) {
        this.siteSummary = siteSummary;
    }

    public ChannelSummary getSiteSummary() {
        return siteSummary;
    }
}
