package com.brabetia.maverick.ServerClient;

import java.util.Date;

/**
 * One probe reading as the server sends it over Wi-Fi. Gson writes the public fields by name, so
 * the field names are the JSON keys on the wire. time is the packet time in epoch ms.
 */
public class ProbeMessage {
    public String id;
    public int current;
    public int battery;
    public long time;
    public boolean isRepeater;
    public String repeaterAdress;

    public ProbeMessage(String id, int current, int battery, Date last, boolean isRepeater, String repeaterAdress) {
        this.id = id;
        this.current = current;
        this.battery = battery;
        this.time = last.getTime();
        this.isRepeater = isRepeater;
        this.repeaterAdress = repeaterAdress;
    }
}
