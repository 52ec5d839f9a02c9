/* Stand-in for ActionBar-PullToRefresh's delegate for lists and grids: ready when the first item shows whole. */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        AbsListView list = (AbsListView) view;
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }
}
