// Stand-in for MPAndroidChart's Chart base view (old 1.x API): a tap reports the entry under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;

public abstract class Chart extends View {
    private OnChartValueSelectedListener listener;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The entry of the first data set under (x, y), or null. */
    protected abstract Entry entryAt(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            Entry e = entryAt(event.getX(), event.getY());
            if (e == null)
                listener.onNothingSelected();
            else
                listener.onValueSelected(e, 0);
        }
        return true;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    /**
     * Ignored here, whereas the library draws this text on the chart.
     */
    public void setDescription(String desc) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }
}
