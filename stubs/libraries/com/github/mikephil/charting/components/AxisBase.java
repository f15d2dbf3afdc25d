// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** Label and grid settings shared by the x and y axes. */
public abstract class AxisBase extends ComponentBase {
    private int labelCount = 6;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private int textColor = Color.BLACK;
    private DashPathEffect gridDashPathEffect = null;

    /**
     * The force flag is ignored and the count is only kept non-negative, unlike MPAndroidChart,
     * which clamps counts to 2..25 and stores force.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(0, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter == null ? new ValueFormatter() : formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }
}
