/*
 * Stand-in for TeeChart's chart view, which no reachable registry serves: it keeps the settings
 * and series it is given, and draws each series' points as a filled line in the series colour,
 * scaled to the view. Axes, texts, gradients and zoom are kept but not drawn.
 */
package com.steema.teechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.steema.teechart.axis.Axis;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.styles.Series;

import java.util.ArrayList;
import java.util.List;

public class TChart extends View {

    private final Part aspect = new Part();
    private final Part header = new Part();
    private final Part footer = new Part();
    private final Part legend = new Part();
    private final Part panel = new Part();
    private final Part walls = new Part();
    private final Zoom zoom = new Zoom();
    private final Axes axes = new Axes();
    private final List<Series> series = new ArrayList<Series>();
    private boolean autoRepaint = true;
    private Color background = Color.TRANSPARENT;

    public TChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Kept only: this stand-in never repaints by itself when a setting changes. */
    public void setAutoRepaint(boolean autoRepaint) {
        this.autoRepaint = autoRepaint;
    }

    public Part getAspect() {
        return aspect;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Part getHeader() {
        return header;
    }

    public Part getFooter() {
        return footer;
    }

    public Part getLegend() {
        return legend;
    }

    public Part getPanel() {
        return panel;
    }

    public Part getWalls() {
        return walls;
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Axes getAxes() {
        return axes;
    }

    public void removeAllSeries() {
        series.clear();
    }

    public void addSeries(Series s) {
        series.add(s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background.getRGB());
        for (Series s : series) {
            drawSeries(canvas, s);
        }
    }

    private void drawSeries(Canvas canvas, Series s) {
        final int count = s.getCount();
        if (count == 0) {
            return;
        }
        double maxY = 0;
        for (int i = 0; i < count; i++) {
            maxY = Math.max(maxY, s.getYValue(i));
        }
        final float width = getWidth();
        final float height = getHeight();
        final Path path = new Path();
        path.moveTo(0, height);
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly by index and their x (day) values are ignored, unlike
            // TeeChart, which places each point at its x value on the bottom axis.
            float x = count == 1 ? width / 2 : width * i / (count - 1);
            float y = maxY > 0 ? (float) (height - height * s.getYValue(i) / maxY) : height;
            path.lineTo(x, y);
        }
        path.lineTo(width, height);
        path.close();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(s.getColor().getRGB());
        canvas.drawPath(path, paint);
    }

    /** The left and bottom axes. */
    public static class Axes {
        private final Axis left = new Axis();
        private final Axis bottom = new Axis();

        public Axis getLeft() {
            return left;
        }

        public Axis getBottom() {
            return bottom;
        }
    }
}
