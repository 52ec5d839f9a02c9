/* Stand-in for a TeeChart axis: it keeps its settings; the stand-in chart draws no axes. */
package com.steema.teechart.axis;

import com.steema.teechart.Part;

public class Axis {

    private final Part labels = new Part();
    private final Part title = new Part();
    private final Part axisPen = new Part();
    private final Part grid = new Part();
    private double increment;
    private int maximumOffset;
    private int minorTickCount;

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    public void setMaximumOffset(int maximumOffset) {
        this.maximumOffset = maximumOffset;
    }

    public void setMinorTickCount(int minorTickCount) {
        this.minorTickCount = minorTickCount;
    }

    public Part getLabels() {
        return labels;
    }

    public Part getTitle() {
        return title;
    }

    public Part getAxisPen() {
        return axisPen;
    }

    public Part getGrid() {
        return grid;
    }
}
