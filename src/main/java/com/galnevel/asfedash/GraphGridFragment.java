/*
 * Shows one chart per ChartSeries in a grid, wrapped in a pull-to-refresh layout whose pull
 * gesture goes to the hosting Dashboard's interactive refresh listener. The adapter keeps no data
 * of its own: it asks the Dashboard for client data each time the grid asks for a count or a cell,
 * so the grid stays empty until data exists. Each cell gets its series, the client data, and a
 * title covering the start of last month to the last day of this month.
 */
package com.galnevel.asfedash;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galnevel.asfedash.api.ClientData;
import com.galnevel.asfedash.charts.ChartSeries;
import com.galnevel.asfedash.charts.ChartView;

import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class GraphGridFragment extends Fragment {

	/**
	 * shortDate depends on locale, so getSeriesTitle rebinds this shared immutable formatter with
	 * withLocale on every call rather than using it as is.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.shortDate();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		GridView view = (GridView) inflater.inflate(R.layout.graph_view_fragment, container, false);

		// The hosting activity must be a Dashboard; any other activity makes this cast throw
		// ClassCastException.
		Dashboard dashboard = (Dashboard) getActivity();
		view.setAdapter(new GraphListAdapter(inflater, dashboard));

		// The grid is inflated without attaching, then placed inside a new PullToRefreshLayout,
		// and that layout becomes the fragment's root view.
		PullToRefreshLayout ptrLayout = new PullToRefreshLayout(container.getContext());
		ptrLayout.addView(view);

		// All children may start a pull, and the AbsListViewDelegate registered for GridView lets
		// the library read the grid's scroll position when deciding whether a pull begins.
		ActionBarPullToRefresh.from(getActivity()) //
				.allChildrenArePullable() //
				.useViewDelegate(GridView.class, new AbsListViewDelegate()) //
				.options(Options.create() //
						.headerTransformer(new AbcDefaultHeaderTransformer()) //
						.build()) //
				.listener(dashboard.getInteractiveRefreshListener()) //
				.setup(ptrLayout);

		return ptrLayout;
	}

	/**
	 * Fills one grid cell; with a null view or no client data it returns without touching the
	 * cell.
	 */
	private static void updateView(Context context, View view, ClientData clientData, ChartSeries type) {

		if (view == null || clientData == null) {
			return;
		}

		ChartView chart = (ChartView) view.findViewById(R.id.graph_chart);
		TextView chartTitle = (TextView) view.findViewById(R.id.graph_title);

		LocalDate startDate = clientData.getLastMonth().getStartDate();
		// withMaximumValue moves the end to the month's last day, e.g. an end date of 10 June
		// becomes 30 June, so the chart spans two whole months.
		LocalDate endDate = clientData.getThisMonth().getEndDate().dayOfMonth().withMaximumValue();

		chart.setChartSeries(type);
		chart.setClientData(clientData, startDate, endDate);
		chartTitle.setText(getSeriesTitle(context.getResources(), type, Locale.getDefault(), startDate, endDate));
	}

	/**
	 * Every case passes the two formatted dates as arguments to its own string resource; a series
	 * with no case throws IllegalArgumentException, so a new ChartSeries constant needs a case
	 * here.
	 */
	private static String getSeriesTitle(Resources res, ChartSeries type, Locale locale, LocalDate start, LocalDate end) {

		DateTimeFormatter dtf = DATE_FORMATTER.withLocale(locale);

		switch (type) {
		case PAGEVIEWS:
			return res.getString(R.string.graph_title_page_views, dtf.print(start), dtf.print(end));
		case CLICKS:
			return res.getString(R.string.graph_title_clicks, dtf.print(start), dtf.print(end));
		case CTR:
			return res.getString(R.string.graph_title_ctr, dtf.print(start), dtf.print(end));
		case CPC:
			return res.getString(R.string.graph_title_cpc, dtf.print(start), dtf.print(end));
		case RPM:
			return res.getString(R.string.graph_title_rpm, dtf.print(start), dtf.print(end));
		case REVENUE:
			return res.getString(R.string.graph_title_revenue, dtf.print(start), dtf.print(end));
		default:
			throw new IllegalArgumentException("Unsupported type " + type);
		}
	}

	private class GraphListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final Dashboard dashboard;

		public GraphListAdapter(LayoutInflater inflater, Dashboard dashboard) {
			this.inflater = inflater;
			this.dashboard = dashboard;
		}

		@Override
		public int getCount() {
			// Without client data the count is 0 and no cells are built; with data there is one
			// cell per ChartSeries constant, ordered by seriesForPage.
			return dashboard.getClientData() != null ? ChartSeries.values().length : 0;
		}

		@Override
		public Object getItem(int position) {
			return ChartSeries.seriesForPage(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// No position is enabled, so cells cannot be selected or clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChartSeries series = ChartSeries.seriesForPage(position);

			View view;
			// A recycled cell is reused as is because updateView rewrites both the chart and the
			// title.
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.graph_view, parent, false);
			}

			updateView(getActivity(), view, dashboard.getClientData(), series);

			return view;
		}
	}
}
