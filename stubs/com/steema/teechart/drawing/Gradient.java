/* Stand-in for TeeChart's gradient: it keeps its settings; the stand-in chart fills solid. */
package com.steema.teechart.drawing;

public class Gradient {

    private boolean visible;
    private boolean useMiddle;
    private GradientDirection direction;
    private Color startColor;
    private Color endColor;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setUseMiddle(boolean useMiddle) {
        this.useMiddle = useMiddle;
    }

    public void setDirection(GradientDirection direction) {
        this.direction = direction;
    }

    public void setStartColor(Color startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(Color endColor) {
        this.endColor = endColor;
    }
}
