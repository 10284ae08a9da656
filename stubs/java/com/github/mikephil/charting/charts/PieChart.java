// Stand-in for MPAndroidChart's PieChart (old 1.x API): a plain slice per entry, no labels or hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.utils.Legend;

import java.util.List;

public class PieChart extends Chart {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private float rotationAngle;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * This does nothing here, while the library marks the slices of the given entries as
     * highlighted.
     */
    public void highlightValues(Entry[] highlights) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    /**
     * The text is ignored here, while the library draws it in the middle of the pie.
     */
    public void setCenterText(String text) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    /**
     * This is ignored and no hole is ever drawn here, while the library draws one unless this
     * turns it off.
     */
    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }

    public void setHoleColor(int color) {
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 10f;
    }

    private float total(List<Entry> entries) {
        float total = 0;
        for (Entry e : entries)
            total += e.getVal();
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSet() == null)
            return;
        List<Entry> entries = data.getDataSet().getYVals();
        float total = total(entries), r = radius(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (total <= 0 || r <= 0)
            return;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float start = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / total * 360f;
            paint.setColor(data.getDataSet().getColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }

    @Override
    protected Entry entryAt(float x, float y) {
        if (data == null || data.getDataSet() == null)
            return null;
        List<Entry> entries = data.getDataSet().getYVals();
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f, total = total(entries);
        if (total <= 0 || Math.hypot(dx, dy) > radius())
            return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float end = 0;
        for (Entry e : entries) {
            end += e.getVal() / total * 360f;
            if (angle < end)
                return e;
        }
        return null;
    }
}
