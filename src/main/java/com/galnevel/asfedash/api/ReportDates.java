/*
 * Converts between "yyyy-MM-dd" report date strings, Joda LocalDate values and TeeChart DateTime
 * values.
 */
package com.galnevel.asfedash.api;

import com.steema.teechart.DateTime;

import java.text.ParseException;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportDates {
    static final String STATS_DATE_FORMAT = "yyyy-MM-dd";
    private static final DateTimeFormatter REPORT_DATE_FORMAT = DateTimeFormat.forPattern(STATS_DATE_FORMAT);

    public static LocalDate parse(String dateString) throws ParseException {
        // A string that does not match the pattern makes Joda throw IllegalArgumentException.
        return REPORT_DATE_FORMAT.parseDateTime(dateString).toLocalDate();
    }

    public static DateTime toDateTime(LocalDate statsDate) {
        // The month is passed zero-based, so March (3) goes in as 2.
        return new DateTime(statsDate.getYear(), statsDate.getMonthOfYear() - 1, statsDate.getDayOfMonth());
    }

    public static String toString(LocalDate date) {
        return REPORT_DATE_FORMAT.print(date);
    }
}
