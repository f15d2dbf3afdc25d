package com.brabetia.maverick;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.viewmodels.ScannerLiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a returning user does (welcome flow done), with the service running. */
final class TestApp {
    ECPInBLEService service;
    MainActivity main;
    ActivityController<MainActivity> controller;

    static TestApp start() {
        // A new process: the app's local broadcasts start without the receivers of earlier runs.
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        forgetProcess();
        return startAnother();
    }

    /** Another phone in the same test, sharing the first one's process. */
    static TestApp startAnother() {
        TestApp app = new TestApp();
        Host.prepare().getSharedPreferences("UserInfo", 0).edit().putBoolean("first", false).commit();
        app.service = Host.startService();
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.main = app.controller.get();
        Host.idle();
        return app;
    }

    /**
     * The process ends and a new one starts. The old service stops scanning and its cooks' timers
     * end (its onDestroy would exit the test JVM); the statics start empty; MainActivity loads the
     * stored cooks first and then the service that it starts comes up and binds, as on a phone.
     */
    TestApp restart() {
        service.stopScan();
        endCooks();
        forgetProcess();
        TestApp app = new TestApp();
        Application context = RuntimeEnvironment.getApplication();
        ServiceController<ECPInBLEService> started = Robolectric.buildService(ECPInBLEService.class,
                new Intent(context, ECPInBLEService.class));
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ECPInBLEService.class), started.get().onBind(null));
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
        app.service = started.create().startCommand(0, 1).get();
        app.main = created.start().postCreate(null).resume().visible().get();
        Host.idle();
        return app;
    }

    /** What a new process starts without: the cooks, favourites and cook settings held in statics. */
    private static void forgetProcess() {
        MainActivity.tasks = new ArrayList<>();
        MainActivity.idList = new ArrayList<>();
        ReflectionHelpers.setStaticField(CookSetupManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(CookSetupManager.class, "cookProfiles", new ArrayList<>());
    }

    /** Ends the cooks that are still running, so that their timer threads end with the test. */
    void endCooks() {
        for (DiscoveredBluetoothDevice d : new ArrayList<>(service.mScannerViewModel.getScannerState().getDevices())) {
            d.stopCookingWithoutSave();
        }
    }

    /** A probe advertises from the given address; waits until the app lists it. */
    DiscoveredBluetoothDevice probe(String address, String name, int celsius, int battery, int flags) throws InterruptedException {
        Devices.advertise(address, Devices.probe(name, celsius, battery, flags));
        // A new probe is in the scanner's list before the service has taken it in (registered).
        assertTrue(Host.waitFor(() -> device(name) != null && device(name).isRegistered()
                && device(name).getCurrent(false) == celsius, 5000));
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
        List<String> texts = notifications(title);
        return texts.isEmpty() ? null : texts.get(0);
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

    /** Marks the guided overlays of the probe screens as seen, so that they stay out of the way. */
    static void noProbeTutorials() {
        for (String id : new String[]{"ECPin_Probe_List", "ECPin_Probe_List_Repeater", "ECPin_ProbeSetting",
                "ECPin_ProbeSetting_Cooking", "ECPin_ProbeSetting_Repeater"}) {
            PrefsManager.setShowcase(RuntimeEnvironment.getApplication(), id);
        }
    }

    /** Taps the probe's row on the probe list and returns the probe settings screen it opens. */
    ProbeSettingFragment openProbe(String name) {
        RecyclerView list = main.findViewById(R.id.guideCooklist);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.probeIDText);
            if (id.getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
        Host.idle();
        return (ProbeSettingFragment) probeTop();
    }

    /** The view of the page on top of the probe tab: the list, probe settings or a cook-setup page. */
    View probePage() {
        return probeTop().getView();
    }

    private Fragment probeTop() {
        ProbeWrapperFragment wrapper = (ProbeWrapperFragment) main.fragmentAdapter.getItem(0);
        return wrapper.getChildFragmentManager().findFragmentById(R.id.probeContainer);
    }

    /** Taps the view with the given id within root (a screen's view or a dialog's window). */
    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        Host.idle();
    }

    /** Taps a button of the dialog shown last. */
    static void press(int button) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    /** Types into a field of the dialog shown last and taps one of its buttons; returns the dialog. */
    static Dialog type(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        press(button);
        return dialog;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** A row of a list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(RecyclerView list, int position) {
        row(list, position).performClick();
        Host.idle();
    }

    /** Picks an entry of the list dialog shown last. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    /** Starts a cook on the probe settings screen: the name dialog, then the start confirmation. */
    static void startCook(View settings, String name) {
        tap(settings, R.id.timerButton);
        type(R.id.inputEditText, name, R.id.inputDoneButton);
        press(R.id.alertStartDialogOkButton);
    }

    /** How many observers a live value has. */
    static int observers(androidx.lifecycle.LiveData<?> data) {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(data, "mObservers"), "size");
    }

    /** The texts of the notifications shown with the given title. */
    static List<String> notifications(String title) {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        return texts;
    }
}
