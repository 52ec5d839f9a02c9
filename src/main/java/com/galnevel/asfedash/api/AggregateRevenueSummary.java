/*
 * Holds the currency and total earnings of a report that requests only the EARNINGS metric, as
 * used for year-to-date and lifetime revenue.
 */
package com.galnevel.asfedash.api;

import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Currency;

public class AggregateRevenueSummary implements Serializable {

    private static final long serialVersionUID = 337806781851089406L;
    public static final ImmutableList<String> AGGREGATE_REVENUE_METRICS = ImmutableList.of("EARNINGS");
    private final Currency responseCurrency;
    private final double earnings;

    public AggregateRevenueSummary(AdsenseReportsGenerateResponse report) {
        // Index 0 is valid because EARNINGS is the only column: its header supplies the currency
        // and its first total supplies the amount.
        this.responseCurrency = ParseUtils.parseCurrency(report.getHeaders().get(0));
        this.earnings = ParseUtils.parseDouble(report.getTotals().get(0));
    }

    public Currency getCurrency() {
        return responseCurrency;
    }

    public double getEarnings() {
        return earnings;
    }
}
