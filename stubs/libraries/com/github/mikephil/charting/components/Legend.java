// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** The chart's legend (this stand-in draws none). */
public class Legend extends ComponentBase {

    public void setWordWrapEnabled(boolean enabled) {
    }
}
