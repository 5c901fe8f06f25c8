// Stand-in for MPAndroidChart (a renderer, not served here): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /**
     * Setters here ignore their argument; MPAndroidChart's LineDataSet stores each one for drawing
     * the line.
     */
    public void setMode(Mode mode) {}

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {}

    public void setDrawCircles(boolean enabled) {}

    public void setCircleColor(int color) {}

    public void setCircleColorHole(int color) {}

    public void setCircleRadius(float radius) {}

    public void setLineWidth(float width) {}

    public void setHighlightLineWidth(float width) {}
}
