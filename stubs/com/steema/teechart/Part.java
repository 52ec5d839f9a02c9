/*
 * Stand-in for TeeChart's chart parts (aspect, header, legend, panel, pens, brushes, marks): one
 * bag that keeps every setting it is given. Only what the stand-in TChart draws is read back.
 */
package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.drawing.LineCap;

import java.util.HashMap;
import java.util.Map;

public class Part {

    private final Map<String, Object> settings = new HashMap<String, Object>();
    private Part bevel;
    private Part pen;
    private Gradient gradient;

    private void set(String name, Object value) {
        settings.put(name, value);
    }

    public void setVisible(boolean visible) {
        set("visible", visible);
    }

    public void setColor(Color color) {
        set("color", color);
    }

    public void setForegroundColor(Color color) {
        set("foregroundColor", color);
    }

    public void setEndCap(LineCap cap) {
        set("endCap", cap);
    }

    public void setWidth(int width) {
        set("width", width);
    }

    public void setView3D(boolean view3D) {
        set("view3D", view3D);
    }

    public void setTextSmooth(boolean smooth) {
        set("textSmooth", smooth);
    }

    public void setSmoothingMode(boolean smooth) {
        set("smoothingMode", smooth);
    }

    public void setDateTimeFormat(String format) {
        set("dateTimeFormat", format);
    }

    public void setValueFormat(String format) {
        set("valueFormat", format);
    }

    public void setOnAxis(boolean onAxis) {
        set("onAxis", onAxis);
    }

    public void setAngle(int angle) {
        set("angle", angle);
    }

    public void setText(String text) {
        set("text", text);
    }

    public Part getBevel() {
        if (bevel == null) {
            bevel = new Part();
        }
        return bevel;
    }

    public Part getPen() {
        if (pen == null) {
            pen = new Part();
        }
        return pen;
    }

    public Gradient getGradient() {
        if (gradient == null) {
            gradient = new Gradient();
        }
        return gradient;
    }
}
