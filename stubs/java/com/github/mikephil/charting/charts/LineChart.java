// Stand-in for MPAndroidChart's LineChart (old 1.x API): a plain polyline per data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase {
    private static final float PAD = 10f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    private float xOf(int index, int count) {
        return count <= 1 ? getWidth() / 2f : PAD + index * (getWidth() - 2 * PAD) / (count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null)
            return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets())
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        if (min > max)
            return;
        if (startAtZero)
            min = Math.min(0, min);
        float range = max > min ? max - min : 1, h = getHeight() - 2 * PAD;
        int count = data.getXVals().size();
        paint.setStyle(Paint.Style.STROKE);
        // Only a line per set is drawn, in its first colour, while the library also draws axes,
        // grid, labels and value circles.
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor(0));
            paint.setStrokeWidth(set.getLineWidth());
            float px = 0, py = 0;
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = xOf(e.getXIndex(), count), y = PAD + h - (e.getVal() - min) / range * h;
                if (!first)
                    canvas.drawLine(px, py, x, y, paint);
                px = x;
                py = y;
                first = false;
            }
        }
    }

    @Override
    protected Entry entryAt(float x, float y) {
        if (data == null || data.getDataSets().isEmpty())
            return null;
        int count = data.getXVals().size();
        int index = count <= 1 ? 0 : Math.round((x - PAD) * (count - 1) / (getWidth() - 2 * PAD));
        // Only the first data set is searched here, while the library picks the data set nearest
        // the touch.
        for (Entry e : data.getDataSets().get(0).getYVals())
            if (e.getXIndex() == index)
                return e;
        return null;
    }
}
