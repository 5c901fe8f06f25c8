// Stand-in for MPAndroidChart (a renderer, not served here): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {
    public RadarDataSet(List<RadarEntry> values, String label) {
        super(values, label);
    }

    public void setHighlightCircleStrokeAlpha(int alpha) {}

    public void setHighlightCircleInnerRadius(float radius) {}

    public void setHighlightCircleOuterRadius(float radius) {}

    public void setDrawHighlightIndicators(boolean enabled) {}

    public void setHighlightCircleFillColor(int color) {}

    public void setDrawHighlightCircleEnabled(boolean enabled) {}
}
