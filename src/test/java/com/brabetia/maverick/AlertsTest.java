/*
 * Robolectric tests of the alerts, each on a freshly started app from TestApp. A test writes any
 * settings first and feeds probe and repeater advertisements. It moves the main looper's clock
 * with idleFor to pass the time limits. It then looks for the alert both as a notification and as
 * an in-app dialog, each found by the alert's title string.
 */
package com.brabetia.maverick;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Devices are told apart by these addresses; the repeater's address is also used to send a
     * probe's packet through it.
     */
    private static final String PROBE = "C0:11:22:33:44:01";
    private static final String REPEATER = "C0:11:22:33:44:03";
    private SharedPreferences settings;
    private TestApp app;

    @Before
    public void setUp() {
        // These are the app's settings; tests write thresholds and switches here before
        // TestApp.start, so they are in place when the app starts.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
        // Records this showcase as already shown before any activity starts.
        PrefsManager.setShowcase(RuntimeEnvironment.getApplication(), "ECPin_Probe_List");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The alert shows as an in-app dialog naming the device, and as a notification. */
    private static void assertAlerted(int title, String device, String idLine) throws InterruptedException {
        // Waits up to 5 s for the notification, then checks that its text starts with the device
        // name and a colon. The dialog's id line must end with the device in brackets: for ST1234
        // and a device_name string D, it reads "D [ST1234]".
        assertTrue(Host.waitFor(() -> TestApp.notification(string(title)) != null, 5000));
        assertTrue(TestApp.notification(string(title)).startsWith(device + ": "));
        Dialog dialog = TestApp.dialog(string(title));
        assertNotNull(dialog);
        assertEquals(idLine + " [" + device + "]", ((TextView) dialog.findViewById(R.id.alertDialogId)).getText().toString());
    }

    @Test
    public void probeThatStopsAdvertisingTimesOutAfterAMinute() throws Exception {
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        // 59 s without a packet raises no time-out but 61 s does, so the limit lies between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(TestApp.notification(string(R.string.time_out)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertAlerted(R.string.time_out, "ST1234", string(R.string.device_name));
        assertEquals(R.drawable.ic_probe_no_signal, signalIcon());

        // A fresh packet from the same probe removes both the notification and the dialog and
        // restores the signal icon.
        app.probe(PROBE, "ST1234", 26, 80, 0);
        assertTrue(Host.waitFor(() -> TestApp.notification(string(R.string.time_out)) == null, 5000));
        assertNull(TestApp.dialog(string(R.string.time_out)));
        assertEquals(R.drawable.ic_probe_signal, signalIcon());
    }

    private int signalIcon() {
        // Only the first row is read, so the probe under test must be that row.
        // getCreatedFromResId gives the drawable resource the icon was set from.
        RecyclerView list = app.main.findViewById(R.id.guideCooklist);
        ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.signalIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void relayedProbeThatStopsWhileItsRepeaterStaysIsReportedAsNotRelayed() throws Exception {
        app = TestApp.start();
        app.repeater(REPEATER, "SR01", false, 50);
        // The probe's packet arrives from the repeater's address with the RELAYED flag. Six rounds
        // of 2 s, 12 s in all, then bring only repeater packets, so the repeater stays alive while
        // the probe goes silent.
        app.advertise(REPEATER, Devices.probe("ST1234", 25, 80, Devices.RELAYED), -60);
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            app.advertise(REPEATER, Devices.repeater("SR01", false, false, 50, true), -60);
        }
        assertAlerted(R.string.repeater_not_repeating_probe, "ST1234", string(R.string.device_name));
        assertNull(TestApp.notification(string(R.string.repeater_timeout)));
    }

    @Test
    public void weakSignalIsAlerted() throws Exception {
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        // The reading is the same as before, but at -105 instead of -60, which raises the
        // weak-signal alert.
        app.advertise(PROBE, Devices.probe("ST1234", 25, 80, 0), -105);
        assertAlerted(R.string.weakSig_alert_title, "ST1234", string(R.string.device_name));
    }

    @Test
    public void lowBatteryIsAlertedAtTheSavedThresholdUnlessCharging() throws Exception {
        // With a threshold of 20 and a battery of 15, the CHARGING flag keeps the alert away, and
        // the same packet without the flag raises it.
        settings.edit().putInt("lowBattery", 20).commit();
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 15, Devices.CHARGING);
        app.advertise(PROBE, Devices.probe("ST1234", 25, 15, Devices.CHARGING), -60);
        assertNull(TestApp.notification(string(R.string.low_battery)));
        app.advertise(PROBE, Devices.probe("ST1234", 25, 15, 0), -60);
        assertAlerted(R.string.low_battery, "ST1234", string(R.string.device_name));
    }

    @Test
    public void lowBatteryDuringACookOffersToPauseIt() throws Exception {
        app = TestApp.start();
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        // A cook is running when the battery drops to 1. The dialog hides its OK button, and its
        // cancel button pauses the cook and closes the dialog. The cook is stopped without saving
        // at the end.
        probe.startCooking(app.main);
        Host.idle();
        app.advertise(PROBE, Devices.probe("ST1234", 25, 1, 0), -60);
        assertTrue(Host.waitFor(() -> TestApp.notification(string(R.string.low_battery)) != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("ST1234: " + string(R.string.low_battery), ((TextView) dialog.findViewById(R.id.lowBatDialogTitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.lowBatDialogOkButton).getVisibility());
        dialog.findViewById(R.id.lowBatDialogCancelButton).performClick();
        Host.idle();
        assertTrue(probe.getPause().getValue());
        assertFalse(dialog.isShowing());
        probe.stopCookingWithoutSave();
    }

    @Test
    public void cookStatusOfAProbeWhoseStateIsNotSetYetIsHandled() throws Exception {
        app = TestApp.start();
        // A new probe's state is posted, so it is still unset until the main thread runs.
        DiscoveredBluetoothDevice probe = new DiscoveredBluetoothDevice("ST1234", app.main);
        // The status change reaches the alert manager directly, with no scan behind it. After idle
        // the state reads 0 and no cook-complete notification exists.
        app.service.alertManager.onCookStatusChange(probe);
        Host.idle();
        assertEquals(Integer.valueOf(0), probe.getmCookingState().getValue());
        assertNull(TestApp.notification(string(R.string.cook_complete)));
    }

    @Test
    public void overheatIsAlertedAtTheSavedThreshold() throws Exception {
        // The threshold is 80 with overheatF false, and the probe reports 85, above it.
        settings.edit().putInt("overheat", 80).putBoolean("overheatF", false).commit();
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 85, 80, 0);
        assertAlerted(R.string.over_heat, "ST1234", string(R.string.device_name));
    }

    @Test
    public void repeaterLowBatteryAndTimeOutAreAlerted() throws Exception {
        app = TestApp.start();
        app.repeater(REPEATER, "SR01", false, 50);
        // Battery falls from 50 to 5 on the same repeater. 11 s of silence then time the repeater
        // out and remove it from the scanner state.
        app.repeater(REPEATER, "SR01", false, 5);
        assertAlerted(R.string.repeater_low_battery, "SR01", string(R.string.repeater));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertAlerted(R.string.repeater_timeout, "SR01", string(R.string.repeater));
        assertTrue(app.service.mScannerViewModel.getScannerState().getRepeaters().isEmpty());
    }

    @Test
    public void alertTurnedOffStaysSilentAndInAppOffLeavesOnlyTheNotification() throws Exception {
        // "Time out" and "in-App" are written as false. The weak signal still notifies but shows
        // no dialog, and 61 s of silence, past the limit seen in the first test, brings neither a
        // notification nor a dialog.
        settings.edit().putBoolean("Time out", false).putBoolean("in-App", false).commit();
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        app.advertise(PROBE, Devices.probe("ST1234", 25, 80, 0), -105);
        assertTrue(Host.waitFor(() -> TestApp.notification(string(R.string.weakSig_alert_title)) != null, 5000));
        assertNull(TestApp.dialog(string(R.string.weakSig_alert_title)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(TestApp.notification(string(R.string.time_out)));
        assertNull(TestApp.dialog(string(R.string.time_out)));
    }
}
