/*
 * Builds locale-aware number formats: percentages with up to four decimals, currency fixed at two,
 * plain counts, and a compact magnitude format that shortens numbers with k, m and b suffixes.
 * Magnitude formats are cached per locale in a Guava LoadingCache and shared by every caller. Two
 * helpers truncate a double toward zero to a set number of decimals, falling back to floor.
 */
package com.galnevel.asfedash;

import android.util.Log;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public final class NumberFormats {

	private static final String LOG_TAG = "NumberFormats";

	private NumberFormats() {
	}

	public static NumberFormat getPercentInstance(Locale locale) {
		NumberFormat percentFormat = NumberFormat.getPercentInstance(locale);
		// Percent scales by 100, so 0.1234567 shows as 12.3457% while 0.5 shows as 50% with no
		// decimals.
		percentFormat.setMinimumFractionDigits(0);
		percentFormat.setMaximumFractionDigits(4);
		return percentFormat;
	}

	public static NumberFormat getCurrencyInstance(Locale locale, Currency currency) {
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
		currencyFormat.setCurrency(currency);
		// Two decimals are forced whatever the currency's own default is.
		currencyFormat.setMinimumFractionDigits(2);
		currencyFormat.setMaximumFractionDigits(2);
		return currencyFormat;
	}

	/**
	 * The locale argument is ignored; getIntegerInstance uses the default locale.
	 */
	public static NumberFormat getCountInstance(@SuppressWarnings("unused") Locale locale) {
		return NumberFormat.getIntegerInstance();
	}

	/**
	 * The cache has no eviction, so one instance per distinct locale lives for the process.
	 */
	private static final LoadingCache<Locale, NumberFormat> MAGNITUDE_FORMAT_CACHE = CacheBuilder.newBuilder().build(
			new CacheLoader<Locale, NumberFormat>() {
				@Override
				public NumberFormat load(Locale locale) throws Exception {
					return new MagnitudeNumberFormat(locale);
				}
			});

	public static NumberFormat getMagnitudeInstance(Locale locale) {

		NumberFormat format;
		try {
			format = MAGNITUDE_FORMAT_CACHE.get(locale);
		} catch (ExecutionException e) {
			// Loading only constructs a MagnitudeNumberFormat, so failure is unexpected; it is
			// logged and the plain count format, without suffixes, is used instead.
			Log.wtf(LOG_TAG, e);
			format = getCountInstance(locale);
		}

		return format;
	}

	private static class MagnitudeNumberFormat extends NumberFormat {

		/**
		 * The suffix index equals how many times the number was divided by 1000.
		 */
		private static final String[] MAGNITUDE_LABELS = { "", "k", "m", "b" };
		private final NumberFormat intFormat;
		private final NumberFormat floatFormat;

		public MagnitudeNumberFormat(Locale locale) {
			this.intFormat = NumberFormat.getIntegerInstance(locale);
			this.intFormat.setMaximumFractionDigits(0);
			this.floatFormat = NumberFormat.getNumberInstance(locale);
			this.floatFormat.setMaximumFractionDigits(1);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return format((double) number, toAppendTo, pos);
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition field) {

			field.setBeginIndex(toAppendTo.length());

			double remainder = number;
			int i;
			// Divides by 1000 while the result stays at least 1, e.g. 1,234,567 gives 1234.567,
			// then 1.234567, and stops with i = 2, the m suffix.
			for (i = 0; i < MAGNITUDE_LABELS.length; i++) {
				double newRemainder = remainder / 1000;
				if (newRemainder < 1) {
					break;
				} else {
					remainder = newRemainder;
				}
			}

			// A fraction under 0.1 prints as a whole number, so 2,050 gives 2.05 and then 2k;
			// otherwise one truncated decimal is shown, so 1.234567 becomes 1.2m.
			if (Math.abs(remainder - Math.floor(remainder)) < 0.1) {
				toAppendTo.append(this.intFormat.format(Math.floor(remainder)) + MAGNITUDE_LABELS[i]);
			} else {
				toAppendTo.append(
						this.floatFormat.format(backwardsCompatibleRoundDown(1, remainder)) + MAGNITUDE_LABELS[i]);
			}

			field.setEndIndex(toAppendTo.length());

			return toAppendTo;
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			throw new UnsupportedOperationException("Not supported");
		}
	}

	/**
	 * Rounds down to the given number of fraction digits, falling back to floor on failure.
	 */
	private static double backwardsCompatibleRoundDown(int fractionDigits, double d) {
		double numberToDisplay;
		try {
			// Uses the double's shortest decimal form, so an exact value such as 0.18 keeps its last digit; setScale truncates toward zero.
			BigDecimal bd = BigDecimal.valueOf(d);
			bd = bd.setScale(fractionDigits, BigDecimal.ROUND_DOWN);
			numberToDisplay = bd.doubleValue();
		} catch (ArithmeticException e) {
			numberToDisplay = Math.floor(d);
		}
		return numberToDisplay;
	}

	public static double backwardsCompatibleRoundDown(NumberFormat formatWithFractionDigits, double d) {

		// At least two decimals are kept: a format allowing 4 gives 4, one allowing 0 gives 2, so
		// 1.239 becomes 1.23.
		int fractionDigits = Math.max(2, formatWithFractionDigits.getMaximumFractionDigits());

		return backwardsCompatibleRoundDown(fractionDigits, d);
	}
}
