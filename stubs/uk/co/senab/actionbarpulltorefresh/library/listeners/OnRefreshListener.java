/* Stand-in for ActionBar-PullToRefresh's listener, which no reachable registry serves in this API. */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** Called once for each pull, with the pulled view. */
    void onRefreshStarted(View view);
}
