/*
 * Stand-in for ActionBar-PullToRefresh's layout: a downward drag, while the view delegate of the
 * touched child says that child is at its top, calls the listener's onRefreshStarted once.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {

    private final int touchSlop;
    private Map<Class<?>, ViewDelegate> delegates;
    private OnRefreshListener listener;
    private float downY;
    private boolean pullable;

    public PullToRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setUp(Map<Class<?>, ViewDelegate> delegates, OnRefreshListener listener) {
        this.delegates = delegates;
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullable = isReadyForPull(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // This fires once the drag passes the touch slop, unlike the library, which waits
                // for a longer pull shown in its header.
                if (pullable && listener != null && event.getY() - downY > touchSlop) {
                    pullable = false;
                    listener.onRefreshStarted(this);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /** Receives the drag when no child took the touch. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onInterceptTouchEvent(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN && pullable);
    }

    private boolean isReadyForPull(MotionEvent event) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
                if (entry.getKey().isInstance(child)) {
                    return entry.getValue().isReadyForPull(child, event.getX(), event.getY());
                }
            }
        }
        return false;
    }
}
