// Stand-in for MPAndroidChart's Legend (old 1.x API): settings only, never drawn.
package com.github.mikephil.charting.utils;

public class Legend {
    public enum LegendPosition {BELOW_CHART_RIGHT}

    /**
     * The position is ignored and no legend is drawn here, while the library draws the legend and
     * places it by this setting.
     */
    public void setPosition(LegendPosition position) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }
}
