// Stand-in for MPAndroidChart's DataSet (old 1.x API): entries and colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet {
    private final List<Entry> entries;
    private List<Integer> colors = Collections.singletonList(Color.GRAY);

    /**
     * The label is dropped here, while the library keeps it for the legend.
     */
    public DataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
    }

    public List<Entry> getYVals() {
        return entries;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    public void setColors(List<Integer> colors) {
        if (colors != null && !colors.isEmpty())
            this.colors = colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
