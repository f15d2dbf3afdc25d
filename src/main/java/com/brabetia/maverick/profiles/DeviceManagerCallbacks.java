/*
 * Adds byte-array events for received data and completed writes to the base BLE callbacks.
 */
package com.brabetia.maverick.profiles;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface DeviceManagerCallbacks extends BleManagerCallbacks {
    void onDataReceived(byte[] data);

    void onDataSent(byte[] data);
}
