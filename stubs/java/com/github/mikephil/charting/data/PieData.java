// Stand-in for MPAndroidChart's PieData (old 1.x API): one pie data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        // xVals are dropped here, while the library keeps them as slice labels.
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
