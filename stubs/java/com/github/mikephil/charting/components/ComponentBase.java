// Stand-in for MPAndroidChart (a renderer, not served here): keeps what the app sets, draws nothing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {}

    public void setTextColor(int color) {}

    public void setTextSize(float size) {}

    public void setYOffset(float offset) {}
}
