/*
 * Shows one ChannelSummary from the dashboard's ClientData as a table, choosing the summary by
 * ChannelType: site, custom channel, URL channel or ad unit. onCreateView restores the type if it
 * was saved, inflates the layout and fills the table through updateView and updateChannelsView. It
 * then wraps the result in a pull-to-refresh layout whose pull starts the Dashboard's interactive
 * refresh. addDataRow formats each report row's counts, percentage and money values for the
 * default locale and the summary's currency. The type is written to saved state so that a
 * recreated fragment, built with the no-argument constructor, shows the same table.
 */
package com.galnevel.asfedash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galnevel.asfedash.api.ChannelSummary;
import com.galnevel.asfedash.api.ChannelSummary.ChannelReportRow;
import com.galnevel.asfedash.api.ClientData;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ScrollYDelegate;

import static com.galnevel.asfedash.NumberFormats.backwardsCompatibleRoundDown;
import static com.galnevel.asfedash.NumberFormats.getCountInstance;
import static com.galnevel.asfedash.NumberFormats.getCurrencyInstance;
import static com.galnevel.asfedash.NumberFormats.getPercentInstance;

public class ChannelsFragment extends Fragment {

    public enum ChannelType {
        SITE, CUSTOM, URL, ADUNIT
    }

    /**
     * Set by the one-argument constructor or restored from saved state; updateView and
     * onSaveInstanceState both read it.
     */
    private ChannelType type;

    private static final String CHANNEL_TYPE_STATE_KEY = "channelType";

    public ChannelsFragment(ChannelType type) {
        this.type = type;
    }

    /**
     * Used when the system recreates the fragment, in which case type comes from
     * savedInstanceState in onCreateView.
     */
    public ChannelsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state overrides the constructor value; for example, a saved "URL" becomes
        // ChannelType.URL. valueOf throws if the stored name matches no constant.
        if (savedInstanceState != null && savedInstanceState.containsKey(CHANNEL_TYPE_STATE_KEY)) {
            type = ChannelType.valueOf(savedInstanceState.getString(CHANNEL_TYPE_STATE_KEY));
        }

        // The hosting activity must be a Dashboard, or this cast fails; the Dashboard supplies
        // both the data and the refresh listener.
        final Dashboard dashboard = (Dashboard) getActivity();
        final View view = inflater.inflate(R.layout.channels_fragment, container, false);

        // If getClientData returns null, the table is left as inflated, with no header or rows.
        updateView(inflater, view, dashboard.getClientData());

        // The inflated view becomes the only child of the pull-to-refresh layout, and the fragment
        // returns that wrapper, not the view itself.
        final PullToRefreshLayout ptrLayout = new PullToRefreshLayout(container.getContext());
        ptrLayout.addView(view);

        // Every child of ptrLayout is pullable, and a completed pull calls the Dashboard's
        // interactive refresh listener.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .useViewDelegate(ScrollView.class, new ScrollYDelegate())
                .options(Options.create().headerTransformer(new AbcDefaultHeaderTransformer()).build())
                .listener(dashboard.getInteractiveRefreshListener())
                .setup(ptrLayout);

        return ptrLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CHANNEL_TYPE_STATE_KEY, type.name());
    }

    private void updateView(LayoutInflater inflater, View view, ClientData clientData) {
        if (view != null && clientData != null) {
            switch (type) {
                case SITE:
                    updateChannelsView(inflater, view, clientData.getSiteSummary());
                    break;

                case CUSTOM:
                    updateChannelsView(inflater, view, clientData.getCustomChannelSummary());
                    break;

                case URL:
                    updateChannelsView(inflater, view, clientData.getUrlChannelSummary());
                    break;

                case ADUNIT:
                    updateChannelsView(inflater, view, clientData.getAdUnitSummary());
                    break;
            }
        }
    }

    private void updateChannelsView(LayoutInflater inflater, View view, ChannelSummary channelSummary) {
        final Locale locale = Locale.getDefault();
        final Currency currency = channelSummary.getCurrency();
        final TableLayout channelsTable = (TableLayout) view.findViewById(R.id.channels_view_table);
        // Clearing first makes repeated calls rebuild the table instead of appending to it. The
        // result is a header, a rule, then either one no-activity row or one row per report row:
        // three report rows give five children, and none gives three.
        channelsTable.removeAllViews();

        final View header = inflater.inflate(R.layout.channel_table_header, channelsTable, false);
        channelsTable.addView(header);
        channelsTable.addView(inflater.inflate(R.layout.horizontal_rule, channelsTable, false));

        List<ChannelReportRow> rows = channelSummary.getRows();
        if (rows.isEmpty()) {
            addNoActivityRow(inflater, channelsTable);
        }
        else {
            for (ChannelReportRow clientReportRow : rows) {
                addDataRow(inflater, channelsTable, locale, currency, clientReportRow);
            }
        }

        // Asks the table to redraw and to measure again after its children changed.
        channelsTable.invalidate();
        channelsTable.requestLayout();
    }

    void addNoActivityRow(LayoutInflater inflater, TableLayout channelsTable) {
        channelsTable.addView(inflater.inflate(R.layout.channel_table_noactivity_row, channelsTable, false));
    }

    /**
     * Static and uses no fragment state, so it can fill any TableLayout. It makes new NumberFormat
     * instances for each row, and passes each value through backwardsCompatibleRoundDown with the
     * same format that then prints it.
     */
    static void addDataRow(LayoutInflater inflater, TableLayout channelsTable, Locale locale, Currency currency, ChannelReportRow clientRowSummary) {
        final View row = inflater.inflate(R.layout.channel_table_row, channelsTable, false);

        final NumberFormat percentFormat = getPercentInstance(locale);
        final NumberFormat countFormat = getCountInstance(locale);
        final NumberFormat moneyFormat = getCurrencyInstance(locale, currency);

        final TextView channelRowName = (TextView) row.findViewById(R.id.channel_row_name);
        channelRowName.setText(clientRowSummary.name);

        final TextView channelRowPageViews = (TextView) row.findViewById(R.id.channel_row_page_views);
        channelRowPageViews.setText(countFormat.format(backwardsCompatibleRoundDown(countFormat, clientRowSummary.pageViews)));

        final TextView channelRowClicks = (TextView) row.findViewById(R.id.channel_row_clicks);
        channelRowClicks.setText(countFormat.format(backwardsCompatibleRoundDown(countFormat, clientRowSummary.clicks)));

        final TextView channelRowPageViewsCtr = (TextView) row.findViewById(R.id.channel_row_page_view_ctr);
        channelRowPageViewsCtr.setText(percentFormat.format(backwardsCompatibleRoundDown(percentFormat, clientRowSummary.pageViewsCtr)));

        final TextView channelRowCpc = (TextView) row.findViewById(R.id.channel_row_cpc);
        // CPC, RPM and earnings all use the money format, in the summary's currency under the
        // default locale.
        channelRowCpc.setText(moneyFormat.format(backwardsCompatibleRoundDown(moneyFormat, clientRowSummary.cpc)));

        final TextView channelRowPageViewsRpm = (TextView) row.findViewById(R.id.channel_row_page_view_rpm);
        channelRowPageViewsRpm.setText(moneyFormat.format(backwardsCompatibleRoundDown(moneyFormat, clientRowSummary.pageViewsRpm)));

        final TextView channelRowEarnings = (TextView) row.findViewById(R.id.channel_row_earnings);
        channelRowEarnings.setText(moneyFormat.format(backwardsCompatibleRoundDown(moneyFormat, clientRowSummary.earnings)));

        channelsTable.addView(row);
    }
}
