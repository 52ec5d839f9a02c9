/* Stand-in for TeeChart's utilities: the stand-in chart draws no axis steps, so a step is its index. */
package com.steema.teechart.misc;

public final class Utils {

    private Utils() {
    }

    public static double getDateTimeStep(int step) {
        return step;
    }
}
