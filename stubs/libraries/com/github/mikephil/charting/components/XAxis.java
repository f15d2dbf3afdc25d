// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels are drawn below the plot. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
