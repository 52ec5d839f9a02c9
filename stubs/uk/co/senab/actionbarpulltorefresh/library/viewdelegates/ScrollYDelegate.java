/* Stand-in for ActionBar-PullToRefresh's delegate for scrolling views: ready when scrolled to the top. */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public class ScrollYDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        return view.getScrollY() <= 0;
    }
}
