/* Stand-in for ActionBar-PullToRefresh's action bar header: this stand-in shows no header. */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

public class AbcDefaultHeaderTransformer {
}
