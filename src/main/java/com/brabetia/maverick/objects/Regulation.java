/*
 * Pairs a location string with its regulation text, both fixed at construction and exposed only
 * through getters.
 */
package com.brabetia.maverick.objects;

public class Regulation {
    private String location;
    private String regulation;

    public Regulation(String location, String regulation){
        this.location = location;
        this.regulation = regulation;
    }

    public String getLocation() {
        return location;
    }

    public String getRegulation() {
        return regulation;
    }
}
