/* Stand-in for TeeChart's zoom settings: it keeps them; the stand-in chart does not zoom. */
package com.steema.teechart;

public class Zoom {

    public enum ZoomStyle {
        FULLCHART
    }

    private ZoomDirections direction;
    private ZoomStyle zoomStyle;

    public void setDirection(ZoomDirections direction) {
        this.direction = direction;
    }

    public void setZoomStyle(ZoomStyle zoomStyle) {
        this.zoomStyle = zoomStyle;
    }
}
