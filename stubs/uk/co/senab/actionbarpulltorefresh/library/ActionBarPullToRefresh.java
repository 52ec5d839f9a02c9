/*
 * Stand-in for ActionBar-PullToRefresh's set-up wizard, which no reachable registry serves in this
 * API: it hands the listener and the view delegates to the layout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private final Map<Class<?>, ViewDelegate> delegates = new HashMap<Class<?>, ViewDelegate>();
        private OnRefreshListener listener;
        private Options options;

        /** Every child of the layout is pullable, which is the only mode this stand-in has. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            delegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard options(Options options) {
            this.options = options;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            // The options are not passed on, unlike the library, which applies them to the layout.
            layout.setUp(delegates, listener);
        }
    }
}
