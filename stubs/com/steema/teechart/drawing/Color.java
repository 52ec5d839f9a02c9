/* Stand-in for TeeChart's colour: an ARGB value. */
package com.steema.teechart.drawing;

public class Color {

    public static final Color TRANSPARENT = new Color(0);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public Color(int red, int green, int blue, int alpha) {
        this(android.graphics.Color.argb(alpha, red, green, blue));
    }

    public int getRed() {
        return android.graphics.Color.red(argb);
    }

    public int getGreen() {
        return android.graphics.Color.green(argb);
    }

    public int getBlue() {
        return android.graphics.Color.blue(argb);
    }

    public int getRGB() {
        return argb;
    }
}
