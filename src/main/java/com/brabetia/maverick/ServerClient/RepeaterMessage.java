package com.brabetia.maverick.ServerClient;

import com.brabetia.maverick.objects.Repeater;

/**
 * One repeater state as the server sends it over Wi-Fi. id is the repeater's name: the client
 * first reads every line as a ProbeMessage and takes it for a repeater only when id holds the
 * repeater prefix, so id and battery keep the same types as in ProbeMessage.
 */
public class RepeaterMessage {
    public String id;
    public int battery;
    public boolean isChargingProbe;
    public boolean isPowered;
    public boolean isRepeat;
    public String address;

    public RepeaterMessage(Repeater r) {
        this.id = r.getName();
        this.battery = r.getBattery();
        this.isChargingProbe = r.isChargingProbe();
        this.isPowered = r.isPowered();
        this.isRepeat = r.isRepeat();
        this.address = r.getAddress();
    }
}
