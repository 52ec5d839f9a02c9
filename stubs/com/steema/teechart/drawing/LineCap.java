/* Stand-in for TeeChart's line caps. */
package com.steema.teechart.drawing;

public enum LineCap {
    ROUND
}
