// Stand-in for MPAndroidChart's LineDataSet (old 1.x API): one line; only colour and width are drawn.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet {
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * The width is kept as given and drawn in pixels, while the library clamps it and converts it
     * from dp.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setCircleColor(int color) {
    }

    public void setCircleSize(float size) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setFillColor(int color) {
    }
}
