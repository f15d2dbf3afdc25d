/*
 * Holds a named target temperature together with the unit it was entered in, and converts it on
 * request so callers can show it in either scale.
 */
package com.brabetia.maverick.CookSetup;

public class CookProfile {
    String name;
    private int value;
    private boolean fahrenheit;

    public CookProfile(String name, int value, boolean fahrenheit) {
        this.name = name;
        this.value = value;
        this.fahrenheit = fahrenheit;
    }

    public void setValue(int value, boolean fahrenheit) {
        this.value = value;
        this.fahrenheit = fahrenheit;
    }

    public int getValue() {
        return value;
    }

    public boolean getFahrenheit() {
        return fahrenheit;
    }

    /**
     * Returns the stored value unchanged when the units already match; otherwise it converts and
     * rounds, e.g. 74 °C to Fahrenheit is 74*1.8+32 = 165.2, giving 165, and 165 °F back is
     * 133/1.8 ≈ 73.9, giving 74.
     */
    public int getTarget(boolean toFahrenheit) {
        if ((toFahrenheit && fahrenheit) || (!toFahrenheit && !fahrenheit)) {
            return value;
        } else if (toFahrenheit) {
            return Math.round(value * 1.8f + 32);
        } else {
            return Math.round((value - 32) / 1.8f);
        }
    }

    public String getName() {
        return name;
    }
}
