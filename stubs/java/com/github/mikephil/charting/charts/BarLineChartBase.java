// Stand-in for MPAndroidChart's BarLineChartBase (old 1.x API): no axes, border or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BarLineChartBase extends Chart {
    public enum BorderPosition {TOP}

    protected boolean startAtZero = true;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setDrawBorder(boolean drawBorder) {
    }

    public void setBorderPositions(BorderPosition[] positions) {
    }

    /**
     * Ignored here; the library's zoom rescales the chart.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
    }
}
