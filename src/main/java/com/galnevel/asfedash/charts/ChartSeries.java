/*
 * Gives each chart metric a fixed page position and looks metrics up by that position, using an
 * index built once when the enum loads. This lets a page number pick which series a chart shows.
 */
package com.galnevel.asfedash.charts;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

public enum ChartSeries {

    REVENUE (0),
    CPC (1),
    CTR (2),
    RPM (3),
    PAGEVIEWS (4),
    CLICKS (5),
    ;

    /**
     * Maps.uniqueIndex makes class loading fail if two constants share a page. A page with no
     * constant makes seriesForPage return null.
     */
    private static final Map<Integer, ChartSeries> PAGE_INDEX =
            Maps.uniqueIndex(Arrays.asList(values()),
                    new Function<ChartSeries, Integer>() {
                        @Override
                        public Integer apply(ChartSeries input) {
                            return input.page;
                        }
                    });

    private ChartSeries(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public static ChartSeries seriesForPage(int page) {
        return PAGE_INDEX.get(page);
    }

    private final int page;

}
