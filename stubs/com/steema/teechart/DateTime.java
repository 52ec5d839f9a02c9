/*
 * Stand-in for TeeChart's date: a calendar day (month counted from 0) held as its day number,
 * which the stand-in series uses as the x value.
 */
package com.steema.teechart;

public class DateTime {

    private final long day;

    public DateTime(int year, int month, int day) {
        this.day = java.time.LocalDate.of(year, month + 1, day).toEpochDay();
    }

    public double toDouble() {
        return day;
    }
}
