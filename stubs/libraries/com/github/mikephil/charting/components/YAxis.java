// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** A vertical axis, with optional fixed limits. */
public class YAxis extends AxisBase {
    private Float axisMinimum = null;
    private Float axisMaximum = null;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The limit the code set, or the given data limit when none was set. */
    public float getAxisMinimum(float dataMin) {
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}
