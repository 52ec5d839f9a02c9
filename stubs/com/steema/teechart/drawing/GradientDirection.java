/* Stand-in for TeeChart's gradient directions. */
package com.steema.teechart.drawing;

public enum GradientDirection {
    VERTICAL
}
