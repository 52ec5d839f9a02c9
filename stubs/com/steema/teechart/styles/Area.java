/* Stand-in for TeeChart's area series: it keeps its pens and brushes; the chart fills it solid. */
package com.steema.teechart.styles;

import com.steema.teechart.Part;

public class Area extends Series {

    private final Part linePen = new Part();
    private final Part areaLines = new Part();
    private final Part areaBrush = new Part();
    private final Part outLine = new Part();

    public Part getLinePen() {
        return linePen;
    }

    public Part getAreaLines() {
        return areaLines;
    }

    public Part getAreaBrush() {
        return areaBrush;
    }

    public Part getOutLine() {
        return outLine;
    }
}
