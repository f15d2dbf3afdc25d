package com.brabetia.maverick.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth LE devices: the thermometer probes ("ST…") and the range repeaters
 * ("SR…"). It builds their advertisements (flags, 128-bit service UUID, complete name and
 * manufacturer data) and hands them to the app's running scan through Robolectric's Bluetooth LE
 * scanner, as a device in range would.
 */
public final class Devices {
    public static final UUID PROBE_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID REPEATER_SERVICE = UUID.fromString("A9010001-2881-1C90-AB4B-E2B6F04EFE63");
    /** Flag bit of a probe's packet: charging. */
    public static final int CHARGING = 0x01;
    /** Flag bit of a probe's packet: relayed by a repeater. */
    public static final int RELAYED = 0x08;

    private Devices() {
    }

    /** A probe's advertisement: temperature in °C (signed byte), battery %, flag bits. */
    public static byte[] probe(String name, int celsius, int battery, int flags) {
        byte[] payload = new byte[11];
        byte[] identity = name.getBytes(StandardCharsets.US_ASCII);
        // The first 7 bytes identify the probe in every packet, direct or relayed.
        for (int i = 0; i < 7; i++) {
            payload[i] = (byte) (i < identity.length ? identity[i] : i + 1);
        }
        payload[7] = (byte) celsius;
        payload[9] = (byte) battery;
        payload[10] = (byte) flags;
        return record(PROBE_SERVICE, name, payload);
    }

    /** A repeater's status advertisement. */
    public static byte[] repeater(String name, boolean chargingProbe, boolean powered, int battery, boolean repeat) {
        byte[] payload = {0, 0, 0, 0, 0, 0, 0x44, (byte) (chargingProbe ? 1 : 0), (byte) (powered ? 1 : 0),
                (byte) battery, (byte) (repeat ? 0x08 : 0), 0};
        return record(REPEATER_SERVICE, name, payload);
    }

    private static byte[] record(UUID service, String name, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long[] halves = {service.getLeastSignificantBits(), service.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                out.write((int) (half >>> (8 * i)));
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(0x59);
        out.write(0x00);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Delivers one advertisement from the given address to every scan the app runs. */
    public static void advertise(String address, byte[] advertisement) {
        advertise(address, advertisement, -60);
    }

    /** The same, received at the given signal strength (dBm). */
    public static void advertise(String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement),
                rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
