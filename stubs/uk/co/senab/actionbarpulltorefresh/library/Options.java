/* Stand-in for ActionBar-PullToRefresh's options: it keeps the header transformer. */
package uk.co.senab.actionbarpulltorefresh.library;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer;

public class Options {

    AbcDefaultHeaderTransformer headerTransformer;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder headerTransformer(AbcDefaultHeaderTransformer headerTransformer) {
            options.headerTransformer = headerTransformer;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
