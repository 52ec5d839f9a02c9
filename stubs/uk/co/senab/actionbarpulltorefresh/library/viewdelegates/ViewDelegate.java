/* Stand-in for ActionBar-PullToRefresh's view delegate: says whether a view may be pulled now. */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {

    boolean isReadyForPull(View view, float x, float y);
}
