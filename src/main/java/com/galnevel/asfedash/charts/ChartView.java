/*
 * Wraps a TeeChart chart in a FrameLayout, styles it once in the constructor and paints it from a
 * cached bitmap snapshot. Callers pick a metric with setChartSeries, which sets the y-axis label
 * format. They then pass data to setClientData, which rebuilds the single Area series in the
 * metric's color and titles the y axis. setClientData also drops the bitmap so that the next
 * draw() renders the chart afresh. Auto-repaint stays off except while draw() builds that
 * snapshot.
 */
package com.galnevel.asfedash.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnevel.asfedash.R;
import com.galnevel.asfedash.api.ClientData;
import com.steema.teechart.TChart;
import com.steema.teechart.Zoom;
import com.steema.teechart.ZoomDirections;
import com.steema.teechart.axis.Axis;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.drawing.GradientDirection;
import com.steema.teechart.drawing.LineCap;
import com.steema.teechart.misc.Utils;
import com.steema.teechart.styles.Area;

import java.util.Currency;
import java.util.Locale;

import org.joda.time.LocalDate;

public class ChartView extends FrameLayout {

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chart = new TChart(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Layer types exist only from API 11, so older devices skip this call and keep their
            // default drawing path.
            chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        chart.setDrawingCacheEnabled(true);
        chart.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
        // Auto-repaint is switched back on only inside draw(), around building the drawing cache.
        chart.setAutoRepaint(false);

        // basic chart style setup
        chart.getAspect().setView3D(false);
        chart.getAspect().setTextSmooth(true);
        chart.getAspect().setSmoothingMode(true);
        chart.setBackground(Color.TRANSPARENT);
        chart.getHeader().setVisible(false);
        chart.getFooter().setVisible(false);
        chart.getLegend().setVisible(false);
        chart.getPanel().getBevel().setVisible(false);
        chart.getWalls().setVisible(false);

        // restrict zooming to the horizontal direction
        chart.getZoom().setDirection(ZoomDirections.HORIZONTAL);
        chart.getZoom().setZoomStyle(Zoom.ZoomStyle.FULLCHART);
        chart.getPanel().getPen().setColor(Color.TRANSPARENT);

        // setup the x axis
        Axis x = chart.getAxes().getBottom();
        x.setIncrement(Utils.getDateTimeStep(15));
        x.getLabels().setDateTimeFormat(CHART_DATE_FORMAT);
        x.getLabels().setOnAxis(true);
        x.setMaximumOffset(2);

        // setup the y axis
        Axis y = chart.getAxes().getLeft();
        // Count format is only the starting value; setChartSeries replaces it with the chosen
        // metric's format.
        y.getLabels().setValueFormat(COUNT_VALUE_FORMAT);
        y.getLabels().setOnAxis(true);
        y.setMinorTickCount(5);
        y.getTitle().setAngle(90);

        // route touches on the chart through a gesture detector that consumes single taps
        final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        addView(chart);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null bitmap means the chart changed or was never drawn, so a fresh snapshot is
        // rendered once and reused on later draws.
        if (chartBitmap == null) {
            chart.setAutoRepaint(true);
            chart.buildDrawingCache();
            chartBitmap = chart.getDrawingCache();
            chart.setAutoRepaint(false);
        }
        // getDrawingCache can return null, for example while the chart still has zero width or
        // height. In that case the view draws normally, and chartBitmap stays null so the next
        // draw tries again.
        if (chartBitmap == null) {
            super.draw(canvas);
        } else {
            // The snapshot is drawn unscaled at the top-left, matching the chart child's own
            // layout in this frame.
            canvas.drawBitmap(chartBitmap, 0, 0, null);
        }
    }

    /**
     * This must be called before setClientData, which reads the series for color, fill and title;
     * a null series fails there at the switch. The new label format reaches the screen only when
     * setClientData next clears the cached bitmap.
     */
    public void setChartSeries(ChartSeries series) {
        this.series = series;
        Axis axis = chart.getAxes().getLeft();
        axis.getLabels().setValueFormat(getYAxisFormat(series));
    }

    /**
     * Set the client data to be used to populate the chart
     *
     * @param data the client data
     */
    public void setClientData(ClientData data, LocalDate startDate, LocalDate endDate) {
        // Null data leaves the current series, styling and snapshot untouched.
        if (data != null) {
            Area area = new Area();
            // A fresh Area is handed to ClientData with the series and date range to be filled
            // before it is styled.
            data.fillChartSeries(series, area, startDate, endDate);

            Locale locale = Locale.getDefault();
            // The currency is used only for the symbol in the y-axis title.
            Currency currency = data.getThisMonth().getResponseCurrency();
            // Clearing first keeps exactly one series on the chart, the area added below.
            chart.removeAllSeries();

            Resources res = getResources();

            // create some commonly used colors
            Color seriesColor = new Color(res.getColor(getColorResId(series)));
            // These are the same hue at low alpha: 0x22 (34 of 255, about 13% opacity) for the
            // gradient's end and 0x11 (17 of 255, about 7%) for grid lines.
            Color seriesTransparentColor = new Color(seriesColor.getRed(), seriesColor.getGreen(),
                    seriesColor.getBlue(), DISABLED_ALPHA);
            Color gridLineColor = new Color(seriesColor.getRed(), seriesColor.getGreen(),
                    seriesColor.getBlue(), GRIDLINE_ALPHA);

            // remove the marker points and make every instance of the series the same color
            area.getMarks().setVisible(false);
            area.setColor(seriesColor);

            // don't want to draw the lines with a brush; we'll use the outline / gradient
            area.getBrush().setVisible(false);
            area.getLinePen().setVisible(false);
            area.getAreaLines().setVisible(false);

            // fill the area with the series color
            area.getAreaBrush().setVisible(true);
            area.getAreaBrush().setColor(seriesColor);
            area.getAreaBrush().setForegroundColor(seriesColor);

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            area.getOutLine().setVisible(true);
            area.getOutLine().setColor(seriesColor);
            area.getOutLine().setEndCap(LineCap.ROUND);
            // The outline width scales with screen density and rounds up. Density 1.0 gives
            // ceil(1.5) = 2 px, 1.5 gives ceil(2.25) = 3 px and 2.0 gives 3 px.
            area.getOutLine().setWidth((int) Math.ceil(metrics.density * 1.5));

            // vertical gradient from the series color to a mostly transparent one
            Gradient gradient = area.getAreaBrush().getGradient();
            gradient.setVisible(true);
            // With no middle color the fill fades directly from the opaque series color to the
            // 13%-alpha one.
            gradient.setUseMiddle(false);
            gradient.setDirection(GradientDirection.VERTICAL);
            gradient.setStartColor(seriesColor);
            gradient.setEndColor(seriesTransparentColor);

            // set the axis and grid line color
            Axis yAxis = chart.getAxes().getLeft();
            yAxis.getAxisPen().setColor(seriesColor);
            yAxis.getGrid().setColor(gridLineColor);

            Axis xAxis = chart.getAxes().getBottom();
            xAxis.getAxisPen().setColor(seriesColor);
            xAxis.getGrid().setColor(gridLineColor);

            chart.addSeries(area);
            chart.invalidate();

            // The title is set after the series is added. The cached bitmap is then dropped, so
            // the next draw() snapshots the new series, colors and title together.
            yAxis.getTitle().setText(getYAxisTitle(res, series, locale, currency));

            // invalidate the cached bitmap on the next draw
            chartBitmap = null;
        }
    }

    /**
     * A constant added to ChartSeries without a case here throws IllegalArgumentException. A null
     * series throws NullPointerException at the switch before reaching default.
     */
    private static String getYAxisFormat(ChartSeries type) {
        switch (type) {
            case REVENUE:
                return REVENUE_VALUE_FORMAT;
            case CPC:
                return REVENUE_VALUE_FORMAT;
            case CTR:
                return PERCENT_VALUE_FORMAT;
            case RPM:
                return REVENUE_VALUE_FORMAT;
            case PAGEVIEWS:
                return COUNT_VALUE_FORMAT;
            case CLICKS:
                return COUNT_VALUE_FORMAT;
            default:
                throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    /**
     * The colors are resource ids resolved through Resources in setClientData; each metric has its
     * own color.
     */
    private static int getColorResId(ChartSeries type) {
        switch (type) {
            case REVENUE:
                return R.color.REPORT_EARNINGS;
            case CPC:
                return R.color.REPORT_CPCS;
            case CTR:
                return R.color.REPORT_PAGE_VIEW_CTRS;
            case RPM:
                return R.color.REPORT_PAGE_VIEW_RPMS;
            case PAGEVIEWS:
                return R.color.REPORT_PAGE_VIEWS;
            case CLICKS:
                return R.color.REPORT_CLICKS;
            default:
                throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    /**
     * The symbol is computed for every series, so the currency must be non-null even for CTR, page
     * views and clicks, whose titles ignore it.
     */
    private static String getYAxisTitle(Resources res, ChartSeries type, Locale locale, Currency currency) {
        String currencySymbol = currency.getSymbol(locale);

        switch (type) {
            case REVENUE:
                return res.getString(R.string.graph_axis_revenue_title, currencySymbol);
            case CPC:
                return res.getString(R.string.graph_axis_cpc_title, currencySymbol);
            case CTR:
                return res.getString(R.string.graph_axis_ctr_title);
            case RPM:
                return res.getString(R.string.graph_axis_rpm_title, currencySymbol);
            case PAGEVIEWS:
                return res.getString(R.string.graph_axis_page_views_title);
            case CLICKS:
                return res.getString(R.string.graph_axis_clicks_title);
            default:
                throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    private static final String CHART_DATE_FORMAT = "E, d MMM";
    private static final String PERCENT_VALUE_FORMAT = "#0.##%";
    private static final String REVENUE_VALUE_FORMAT = "#,##0.00";
    private static final String COUNT_VALUE_FORMAT = "#,##0";
    /**
     * These alpha channel values are used by setClientData for grid lines and the gradient's faint
     * end.
     */
    private static final int GRIDLINE_ALPHA = 0x11;
    private static final int DISABLED_ALPHA = 0x22;

    private WindowManager windowManager;
    /**
     * A null value means the snapshot must be rebuilt on the next draw(); setClientData resets it
     * after every change.
     */
    private Bitmap chartBitmap;
    private TChart chart;
    /**
     * This stays null until setChartSeries is called.
     */
    private ChartSeries series;

}
