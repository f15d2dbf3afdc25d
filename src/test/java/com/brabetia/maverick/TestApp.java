package com.brabetia.maverick;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.viewmodels.ScannerLiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a returning user does (welcome flow done), with the service running. */
final class TestApp {
    ECPInBLEService service;
    MainActivity main;

    static TestApp start() {
        // A new process: the app's local broadcasts start without the receivers of earlier runs.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        return startAnother();
    }

    /** Another phone in the same test, sharing the first one's process. */
    static TestApp startAnother() {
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

    /** Delivers one advertisement and waits until the scanner has handled it, even if it dropped it. */
    void advertise(String address, byte[] advertisement, int rssi) throws InterruptedException {
        boolean[] handled = {false};
        Observer<ScannerLiveData> observer = state -> handled[0] = true;
        Host.idle();
        service.mScannerViewModel.getScannerState().observeForever(observer);
        handled[0] = false;
        Devices.advertise(address, advertisement, rssi);
        assertTrue(Host.waitFor(() -> handled[0], 5000));
        service.mScannerViewModel.getScannerState().removeObserver(observer);
    }

    /** The shown alert dialog with this title, or null. */
    static Dialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alertDialogTitle);
            if (d.isShowing() && t != null && t.getText().toString().equals(title)) {
                return d;
            }
        }
        return null;
    }

    /** The text of the posted notification with this title, or null. */
    static String notification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    /** A repeater advertises its status until the app has taken it (it ignores a new repeater's first 2.5 s). */
    Repeater repeater(String address, String name, boolean powered, int battery) throws InterruptedException {
        BooleanSupplier taken = () -> repeaterNamed(name) != null && repeaterNamed(name).getBattery() == battery
                && repeaterNamed(name).isPowered() == powered;
        long end = System.currentTimeMillis() + 8000;
        while (!taken.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            advertise(address, Devices.repeater(name, false, powered, battery, true), -60);
            Host.waitFor(taken, 300);
        }
        return repeaterNamed(name);
    }

    Repeater repeaterNamed(String name) {
        java.util.List<Repeater> repeaters = service.mScannerViewModel.getScannerState().getRepeaters();
        synchronized (repeaters) {
            for (Repeater r : repeaters) {
                if (r.getName().equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Marks the guided overlays of the records, summary and share screens as seen. */
    void noRecordTutorials() {
        for (String id : new String[]{"ECPin_Record", "ECPin_ToShare", "ECPin_Share"}) {
            uk.co.deanwild.materialshowcaseview.PrefsManager.setShowcase(main, id);
        }
    }

    /** A finished cook as an export file holds it (dates in seconds, temperatures in °C, 5 s apart). */
    static com.brabetia.maverick.objects.Record record(String name, long startSec, int targetC, int... temps) {
        java.util.List<Integer> list = new java.util.ArrayList<>();
        int max = -1;
        for (int t : temps) {
            list.add(t);
            max = Math.max(max, t);
        }
        int sec = (temps.length - 1) * 5;
        String json = "{'id':'ST1234','startDate':" + startSec + ",'endDate':" + (startSec + sec) + ",'temperatureList':" + list
                + ",'batteryList':[],'targetTemp':" + targetC + ",'detailChoice':[0,0,0],'max':" + max + ",'min':0,'cookSec':"
                + sec + ",'sec':" + sec + ",'name':'" + name + "'}";
        return new com.brabetia.maverick.objects.Record(new com.google.gson.Gson().fromJson(json, com.brabetia.maverick.objects.RecordCodable.class));
    }

    /** Selects a page with the bottom navigation and lets the screen draw until the pager has settled. */
    void open(int navItem) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(navItem);
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            main.getWindow().getDecorView().draw(screen);
        }
        Host.idle();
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
