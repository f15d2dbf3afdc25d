// Stand-in for MPAndroidChart: only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** The chart's description text (this stand-in draws none). */
public class Description extends ComponentBase {
}
