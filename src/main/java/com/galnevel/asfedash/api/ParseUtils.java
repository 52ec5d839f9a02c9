package com.galnevel.asfedash.api;

import com.google.api.services.adsense.model.AdsenseReportsGenerateResponse;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.util.Currency;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public class ParseUtils {

    /**
     * Parse a date-string in the format "yyyy-MM-dd" into a @LocalDate.
     *
     * @param value: String containing a date, may be null or empty.
     * @return LocalDate object representing the passed in date, or null for a null or empty string.
     */
    @Nullable
    static LocalDate parseLocalDate(final String value) throws ParseException {
        // The formats of null and "" are treated alike: both give null instead of throwing.
        final String dateStr = Strings.emptyToNull(value);
        return dateStr != null ? ReportDates.parse(dateStr) : null;
    }

    static double parseDouble(final String value) {
        final String doubleStr = Strings.emptyToNull(value);
        // Missing numbers become 0.0, while text that is not a number still throws
        // NumberFormatException.
        return doubleStr != null ? Double.parseDouble(doubleStr) : 0.0;
    }

    static long parseLong(final String value) {
        final String longStr = Strings.emptyToNull(value);
        return longStr != null ? Long.parseLong(longStr) : 0;
    }

    static Currency parseCurrency(final AdsenseReportsGenerateResponse.Headers headers) {
        // Missing currency is an error rather than a default, since amounts cannot be shown
        // without one.
        final String currencyStr = Strings.emptyToNull(headers.getCurrency());
        if (currencyStr == null) {
            throw new IllegalArgumentException("Missing currency data in headers.");
        }
        // Throws IllegalArgumentException for a code that is not a valid ISO 4217 currency.
        return Currency.getInstance(currencyStr);
    }
}
