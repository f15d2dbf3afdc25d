package com.brabetia.maverick;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/** Starts the app as a returning user does (welcome flow done), with the service running. */
final class TestApp {
    ECPInBLEService service;
    MainActivity main;

    static TestApp start() {
        TestApp app = new TestApp();
        Host.prepare().getSharedPreferences("UserInfo", 0).edit().putBoolean("first", false).commit();
        app.service = Host.startService();
        app.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return app;
    }

    /** A probe advertises from the given address; waits until the app lists it. */
    DiscoveredBluetoothDevice probe(String address, String name, int celsius, int battery, int flags) throws InterruptedException {
        Devices.advertise(address, Devices.probe(name, celsius, battery, flags));
        assertTrue(Host.waitFor(() -> device(name) != null && device(name).getCurrent(false) == celsius, 5000));
        return device(name);
    }

    DiscoveredBluetoothDevice device(String name) {
        java.util.List<DiscoveredBluetoothDevice> devices = service.mScannerViewModel.getScannerState().getDevices();
        synchronized (devices) {
            for (DiscoveredBluetoothDevice d : devices) {
                if (d.getId().equals(name)) {
                    return d;
                }
            }
        }
        return null;
    }
}
