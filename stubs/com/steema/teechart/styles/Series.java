/* Stand-in for a TeeChart series: it keeps its points, its colour and its other settings. */
package com.steema.teechart.styles;

import com.steema.teechart.DateTime;
import com.steema.teechart.Part;
import com.steema.teechart.drawing.Color;

import java.util.ArrayList;
import java.util.List;

public class Series {

    private final List<double[]> points = new ArrayList<double[]>();
    private final Part marks = new Part();
    private final Part brush = new Part();
    private Color color = Color.TRANSPARENT;
    private double defaultNullValue;

    public void setDefaultNullValue(double value) {
        this.defaultNullValue = value;
    }

    public void add(DateTime x, double y) {
        points.add(new double[] { x.toDouble(), y });
    }

    public int getCount() {
        return points.size();
    }

    public double getXValue(int index) {
        return points.get(index)[0];
    }

    public double getYValue(int index) {
        return points.get(index)[1];
    }

    public Part getMarks() {
        return marks;
    }

    public Part getBrush() {
        return brush;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
