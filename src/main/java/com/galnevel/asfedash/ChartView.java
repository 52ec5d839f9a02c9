/*
 * Hosts a chart widget inside a FrameLayout and shows one metric of a report as a single filled
 * line series. The constructor sets up the chart, its two axes and touch handling once.
 * setDataType then stores the metric and picks the value-label format, and showReport builds a
 * fresh series for that metric, colours the series and axes, and sets the value-axis title.
 * Drawing goes through a bitmap taken from the chart's drawing cache, which showReport discards so
 * that the next draw renders again. setDataType must be called before showReport, because
 * showReport switches on the stored metric.
 */
package com.galnevel.asfedash;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnevel.asfedash.report.Metric;
import com.galnevel.asfedash.report.ReportData;
import com.steema.teechart.TChart;
import com.steema.teechart.Zoom.ZoomStyle;
import com.steema.teechart.ZoomDirections;
import com.steema.teechart.axis.Axis;
import com.steema.teechart.axis.AxisLabels;
import com.steema.teechart.axis.AxisTitle;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.drawing.GradientDirection;
import com.steema.teechart.drawing.LineCap;
import com.steema.teechart.misc.Utils;
import com.steema.teechart.styles.Area;

import java.util.Currency;
import java.util.Locale;

public class ChartView extends FrameLayout {
    private TChart chart;
    private Axis dateAxis;
    private Axis valueAxis;
    /**
     * Rendered chart image that draw reuses; null means the next draw must render the chart again.
     */
    private Bitmap cachedBitmap;
    /**
     * Metric chosen by setDataType; while it is still null, the switch in showReport throws a
     * NullPointerException.
     */
    private Metric dataType;
    private WindowManager windowManager;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The chart is created with the same attributes as this frame and is added as its only
        // child at the end of the constructor.
        chart = new TChart(context, attrs);
        dateAxis = chart.y().i();
        valueAxis = chart.y().f();
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Layer types exist only from API level 11, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= 11)
            chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // draw reads its bitmap from the drawing cache, so the cache must be enabled here.
        chart.setDrawingCacheEnabled(true);
        chart.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        chart.a(false);

        chart.w().c(false);
        chart.w().b(true);
        chart.w().a(true);

        chart.a(Color.c);

        chart.t().a(false);
        chart.u().a(false);
        chart.s().a(false);

        chart.r().r().c();
        chart.x().e();

        // Configure zooming
        chart.v().a(ZoomDirections.a);
        chart.v().a(ZoomStyle.FULLCHART);

        chart.r().y().b(Color.c);

        // Configure the date axis
        dateAxis.a(Utils.a());
        dateAxis.b().a("E, d MMM");
        dateAxis.b().f();
        dateAxis.p();

        // Configure the value axis
        valueAxis.b().b("#,##0");
        valueAxis.b().f();
        valueAxis.w();
        valueAxis.D().c();

        // Handle touch gestures on the chart
        GestureDetector gestureDetector = new GestureDetector(new ChartGestureListener(this));
        chart.setOnTouchListener(new ChartTouchListener(this, gestureDetector));

        // Add the chart to the frame
        addView(chart);
    }

    public final void showReport(ReportData report) {
        if (report == null)
            return;

        a.a.a.b_2 start = report.getStartDate();
        a.a.a.b_2 end = report.getEndDate();

        // Get the chart data
        Area chartArea = new Area();
        // The new, empty series is passed to the report together with the current metric and the
        // report's own date range.
        report.fillSeries(dataType, chartArea, start, end);

        Locale locale = report.getLocale();
        Currency currency = report.getCurrency();

        // Clear old series
        chart.z();

        Resources resources = this.getResources();
        // This initial value is always replaced, or the default branch throws, so it is never used
        // for drawing.
        Color chartColor = Color.a;
        switch (dataType) {
        case REVENUE:
            chartColor = new Color(resources.getColor(R.color.REPORT_EARNINGS));
            break;
        case CPC:
            chartColor = new Color(resources.getColor(R.color.REPORT_CPCS));
            break;
        case CTR:
            chartColor = new Color(resources.getColor(R.color.REPORT_PAGE_VIEW_CTRS));
            break;
        case RPM:
            chartColor = new Color(resources.getColor(R.color.REPORT_PAGE_VIEW_RPMS));
            break;
        case PAGEVIEWS:
            chartColor = new Color(resources.getColor(R.color.REPORT_PAGE_VIEWS));
            break;
        case CLICKS:
            chartColor = new Color(resources.getColor(R.color.REPORT_CLICKS));
            break;
        default:
            throw new IllegalArgumentException("Unsupported type " + dataType);
        }

        // Both derived colours reuse the first three components of the series colour and differ
        // only in the fourth argument: 17 for the guide colour, half of the 34 used for the
        // gradient's faded end.
        Color gradientColor = new Color(chartColor.e(), chartColor.f(), chartColor.g(), 34);
        Color guideColor = new Color(chartColor.e(), chartColor.f(), chartColor.g(), 17);

        // Configure the data series
        chartArea.aC().a(false);
        chartArea.a(chartColor);
        chartArea.aJ().b(false);
        chartArea.a().a(false);
        chartArea.f().a(false);
        chartArea.b().b(true);
        chartArea.b().c(chartColor);
        chartArea.b().b(chartColor);

        // Set the line thickness to 1.5dp
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        chartArea.p().a(true);
        chartArea.p().b(chartColor);
        chartArea.p().a(LineCap.c);
        // Rounding up keeps the line at least 1.5dp and never zero. Density 2.0 gives 3px, density
        // 1.5 gives 2.25 and so 3px, and density 0.75 gives 1.125 and so 2px.
        chartArea.p().b((int)(Math.ceil(displayMetrics.density * 1.5)));

        // Fill the graph below the line with a gradient
        Gradient gradient = chartArea.b().d();
        gradient.b(true);
        gradient.a(false);
        gradient.a(GradientDirection.a);
        gradient.a(chartColor);                   // Start the gradient at the line color
        gradient.c(gradientColor);                // ...fade it to a translucent shade of it

        // Color both axes to match the series
        Axis valueAxis = chart.y().f();
        valueAxis.i().b(chartColor);
        valueAxis.j().b(guideColor);
        dateAxis.i().b(chartColor);
        dateAxis.j().b(guideColor);

        chart.a(chartArea);
        // invalidate only schedules a redraw, so when this runs on the UI thread, the cache is
        // still cleared at the end of the method before that draw happens.
        chart.invalidate();

        // Configure the value axis title with the user's currency symbol
        AxisTitle title = valueAxis.D();
        // The symbol follows the report's locale; for example, US dollars with a US locale give
        // "$". The CTR, page-view and click titles take no symbol.
        String symbol = currency.getSymbol(locale);
        switch (dataType) {
        case REVENUE:
            title.c(resources.getString(R.string.graph_axis_revenue_title, symbol));
            break;
        case CPC:
            title.c(resources.getString(R.string.graph_axis_cpc_title, symbol));
            break;
        case CTR:
            title.c(resources.getString(R.string.graph_axis_ctr_title));
            break;
        case RPM:
            title.c(resources.getString(R.string.graph_axis_rpm_title, symbol));
            break;
        case PAGEVIEWS:
            title.c(resources.getString(R.string.graph_axis_page_views_title));
            break;
        case CLICKS:
            title.c(resources.getString(R.string.graph_axis_clicks_title));
            break;
        default:
            throw new IllegalArgumentException("Unsupported type " + dataType);
        }

        // Dropping the bitmap makes draw rebuild it from the newly configured chart.
        cachedBitmap = null;
    }

    public final void setDataType(Metric type) {
        // The metric is stored before the switch, so the field keeps the new value even if the
        // switch throws.
        dataType = type;
        AxisLabels labels = chart.y().f().b();
        // Money metrics get two decimals, counts get grouped whole numbers, and CTR uses a percent
        // pattern, where '%' multiplies by 100 so that 0.0345 shows as 3.45%. This replaces the
        // "#,##0" format set in the constructor.
        switch (type) {
        case REVENUE:
            labels.b("#,##0.00");
            break;
        case CPC:
            labels.b("#,##0.00");
            break;
        case CTR:
            labels.b("#0.##%");
            break;
        case RPM:
            labels.b("#,##0.00");
            break;
        case PAGEVIEWS:
            labels.b("#,##0");
            break;
        case CLICKS:
            labels.b("#,##0");
            break;
        default:
            throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    // Render the chart once and then draw it from a cached bitmap. Showing
    // a new report invalidates the cache.
    @Override
    public void draw(Canvas canvas) {
        // The calls just before and after building the cache pass true and then false, which
        // returns the chart to the false value the constructor gave it.
        if (cachedBitmap == null) {
            chart.a(true);
            chart.buildDrawingCache();
            cachedBitmap = chart.getDrawingCache();
            chart.a(false);
        }

        // getDrawingCache can return null, for example before the chart has a size. The children
        // are then drawn normally, and because the cache stays null, the next draw tries again.
        if (cachedBitmap == null) {
            super.draw(canvas);
        } else {
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        }
    }
}
