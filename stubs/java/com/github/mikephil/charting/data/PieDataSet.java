// Stand-in for MPAndroidChart's PieDataSet (old 1.x API): one slice per entry.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet {

    public PieDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * This is ignored here, while the library leaves this gap between slices.
     */
    public void setSliceSpace(float space) {
    }
}
