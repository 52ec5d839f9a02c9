/*
 * Pins the app's US English number formats: the short magnitude form for counts, and how
 * backwardsCompatibleRoundDown cuts a value to the digits its format shows before it is formatted.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatsTest {

    @Test
    public void magnitudesTruncateToOneDigitAndDropASmallFraction() {
        NumberFormat magnitude = NumberFormats.getMagnitudeInstance(Locale.US);

        // 1999 gives 1.9k, not 2k, so the extra digit is cut off rather than rounded; 1050 is
        // 1.05k, whose one kept digit is 0, so it shows as 1k.
        assertEquals("1.9k", magnitude.format(1999));
        assertEquals("1k", magnitude.format(1050));
        assertEquals("2.5m", magnitude.format(2500000));
        assertEquals("2.3k", magnitude.format(2300));
        assertEquals("999", magnitude.format(999));
    }

    @Test
    public void roundDownTruncatesToTheFormatsDigitsAndAtLeastTwo() {
        NumberFormat money = NumberFormats.getCurrencyInstance(Locale.US, Currency.getInstance("EUR"));

        // Cutting 1.239 to the euro format's two digits gives 1.23, where plain rounding would
        // give 1.24.
        assertEquals("€1.23", money.format(NumberFormats.backwardsCompatibleRoundDown(money, 1.239)));
        assertEquals("€0.18", money.format(NumberFormats.backwardsCompatibleRoundDown(money, 0.18)));
        NumberFormat percent = NumberFormats.getPercentInstance(Locale.US);
        // The percent form keeps the 1.5 of 0.015, and the count form still keeps two digits,
        // giving 1.23.
        assertEquals("1.5%", percent.format(NumberFormats.backwardsCompatibleRoundDown(percent, 0.015)));
        assertEquals(1.23, NumberFormats.backwardsCompatibleRoundDown(NumberFormats.getCountInstance(Locale.US), 1.239), 0);
        assertEquals("12.34%", NumberFormats.getPercentInstance(Locale.US).format(0.1234));
    }
}
