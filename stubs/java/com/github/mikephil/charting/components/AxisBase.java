// Stand-in for MPAndroidChart (a renderer, not served here): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    /**
     * Setters below ignore their value; MPAndroidChart keeps each one for laying out the axis.
     */
    public void setAxisMinimum(float min) {}

    public void setAxisMaximum(float max) {}

    public void setLabelCount(int count) {}

    public void setGranularity(float granularity) {}

    public void setDrawGridLines(boolean enabled) {}

    public void setDrawAxisLine(boolean enabled) {}

    public void setDrawLimitLinesBehindData(boolean enabled) {}

    public boolean isForceLabelsEnabled() { return false; }
}
