// Stand-in for MPAndroidChart (a renderer, not served here): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> values;
    private final String label;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public int getEntryCount() { return values.size(); }

    public T getEntryForIndex(int index) { return values.get(index); }

    public String getLabel() { return label; }

    /**
     * These style setters ignore their argument; MPAndroidChart stores each one for drawing.
     */
    public void setColor(int color) {}

    public void setDrawValues(boolean enabled) {}

    public void setHighLightColor(int color) {}

    public void setHighlightEnabled(boolean enabled) {}

    public void setValueTextSize(float size) {}
}
