/* Stand-in for TeeChart's zoom directions. */
package com.steema.teechart;

public enum ZoomDirections {
    HORIZONTAL
}
