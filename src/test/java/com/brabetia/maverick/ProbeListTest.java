/*
 * Checks the probe list on the main screen. It covers rows built from simulated advertisements and
 * the temperatures and icons they show, the scanning and empty states, favourites, dropped
 * packets, and repeaters. It also checks that a scanner view model stops its scan when cleared.
 * Each test starts an app through TestApp, advertises probes or repeaters, and reads the list's
 * RecyclerView rows by their shown probe ID. Tutorials are switched off before every test.
 */
package com.brabetia.maverick;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.viewmodels.ScannerViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.brabetia.maverick.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeListTest {
    private static final String PROBE = "C0:11:22:33:44:01";
    private static final String REPEATER = "C0:11:22:33:44:03";
    private TestApp app;

    @Before
    public void setUp() {
        TestApp.noProbeTutorials();
    }

    /**
     * Looks only through the rows the RecyclerView has laid out, matching on the probe ID text;
     * returns null when no shown row has that ID.
     */
    private View row(String id) {
        RecyclerView list = app.main.findViewById(R.id.guideCooklist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.probeIDText).equals(id)) {
                return row;
            }
        }
        return null;
    }


    /**
     * Resource ID the image's drawable was created from, read through Robolectric's shadow, so
     * icons are compared by drawable resource.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return app.main.findViewById(id).getVisibility();
    }

    @Test
    public void listShowsProbesFromAdvertisementsAndFollowsUpdates() throws Exception {
        app = TestApp.start();
        // A reading of 25 °C shows as 77 °F, and the second probe's 60 °C shows as 140 °F.
        DiscoveredBluetoothDevice probe = app.probe(PROBE, "ST1234", 25, 80, 0);
        // Observer counts on the connection and Wi-Fi data are taken before any update, so the
        // redraws below can be checked against them.
        int connection = TestApp.observers(probe.getConnectionSate()), wifi = TestApp.observers(probe.getWifi());
        app.probe("C0:11:22:33:44:02", "ST5678", 60, 50, 0);
        app.repeater(REPEATER, "SR01", false, 50);
        View row = row("ST1234");
        assertEquals("77°F", text(row, R.id.currentTemperatureText));
        assertEquals(R.drawable.ic_battery90, icon(row, R.id.batteryImage));
        assertEquals(R.drawable.ic_probe_signal, icon(row, R.id.signalIcon));
        assertEquals(View.VISIBLE, row.findViewById(R.id.repeaterBatteryImage).getVisibility());
        assertEquals(R.drawable.ic_repeater_yellow, icon(row, R.id.repeaterBatteryImage));
        assertEquals("140°F", text(row("ST5678"), R.id.currentTemperatureText));
        assertEquals(R.drawable.ic_battery60, icon(row("ST5678"), R.id.batteryImage));

        // An advertisement from a device with ID XY0001; the item count of 2 below shows it adds
        // no row.
        Devices.advertise("C0:11:22:33:44:09", Devices.probe("XY0001", 25, 80, 0));
        // Re-advertising 30 °C updates the same row to 86 °F.
        app.probe(PROBE, "ST1234", 30, 80, 0);
        assertEquals("86°F", text(row("ST1234"), R.id.currentTemperatureText));
        assertEquals(2, ((RecyclerView) app.main.findViewById(R.id.guideCooklist)).getAdapter().getItemCount());
        // The row was drawn again on each update, and still watches the probe once.
        assertEquals(connection, TestApp.observers(probe.getConnectionSate()));
        assertEquals(wifi, TestApp.observers(probe.getWifi()));
    }

    @Test
    public void scanningAnimationThenEmptyTextUntilAProbeIsFound() throws Exception {
        app = TestApp.start();
        assertEquals(View.VISIBLE, visibility(R.id.scanningGif));
        assertEquals(View.INVISIBLE, visibility(R.id.probeListText));
        // Five seconds of main-looper time end the scanning animation, and with no probe found the
        // empty text takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, visibility(R.id.scanningGif));
        assertEquals(View.VISIBLE, visibility(R.id.probeListText));
        assertEquals(View.INVISIBLE, visibility(R.id.guideCooklist));

        // The first probe hides the empty text and shows the list.
        app.probe(PROBE, "ST1234", 25, 80, 0);
        assertEquals(View.INVISIBLE, visibility(R.id.probeListText));
        assertEquals(View.VISIBLE, visibility(R.id.guideCooklist));
    }

    @Test
    public void aScannerClearedByItsOwnerStopsScanning() throws Exception {
        app = TestApp.start();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Scan callbacks the running app has already registered; the new view model must add
        // exactly one more.
        int scans = shadowOf(scanner).getScanCallbacks().size();
        // A separate store owns this view model, so clearing the store runs onCleared only on this
        // model and leaves the app's own scanner alone.
        ViewModelStore store = new ViewModelStore();
        new ViewModelProvider(store, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> type) {
                return type.cast(new ScannerViewModel(app.main.getApplication(), app.service));
            }
        }).get(ScannerViewModel.class);
        assertTrue(Host.waitFor(() -> shadowOf(scanner).getScanCallbacks().size() == scans + 1, 5000));
        // ViewModelStore.clear calls onCleared on the model, which must unregister its scan
        // callback.
        store.clear();
        Host.idle();
        assertEquals(scans, shadowOf(scanner).getScanCallbacks().size());
    }

    @Test
    public void favouriteGoesToTheTop() throws Exception {
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        app.probe("C0:11:22:33:44:02", "ST5678", 60, 50, 0);
        // Favouriting the lower probe moves it to position 0 and fills its bookmark icon, while
        // the other probe keeps the empty one.
        row("ST5678").findViewById(R.id.favouriteButton).performClick();
        Host.idle();
        RecyclerView list = app.main.findViewById(R.id.guideCooklist);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ST5678", text(top, R.id.probeIDText));
        assertEquals(R.drawable.ic_bookmark_2, icon(top, R.id.favouriteButton));
        assertEquals(R.drawable.ic_bookmark, icon(row("ST1234"), R.id.favouriteButton));
        // The favourite's ID is kept in the static idList.
        assertTrue(MainActivity.idList.contains("ST5678"));
    }

    @Test
    public void packetsWithACorruptedIdentityOrABelowZeroReadingAreDropped() throws Exception {
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        // A relayed copy of the probe packet reading 40 °C, with the low seven bits of the
        // eleventh byte from the end flipped.
        byte[] corrupted = Devices.probe("ST1234", 40, 80, Devices.RELAYED);
        corrupted[corrupted.length - 11] ^= 0x7F;
        app.advertise(REPEATER, corrupted, -60);
        // A direct packet with a reading of -5 °C.
        app.advertise(PROBE, Devices.probe("ST1234", -5, 80, 0), -60);
        // Both packets are dropped, so the probe still reads 25 °C and shows 77 °F.
        assertEquals(25, app.device("ST1234").getCurrent(false));
        assertEquals("77°F", text(row("ST1234"), R.id.currentTemperatureText));
    }

    @Test
    public void probeRelayedByARepeaterShowsTheRepeaterSignalAndBattery() throws Exception {
        app = TestApp.start();
        // The probe is heard only through the repeater's address, yet it still gets a row, showing
        // the relayed signal icon.
        app.advertise(REPEATER, Devices.probe("ST1234", 25, 80, Devices.RELAYED), -60);
        View row = row("ST1234");
        assertNotNull(row);
        assertEquals(R.drawable.ic_probe_signal_rep, icon(row, R.id.signalIcon));
        // Once the repeater advertises itself, the scanner state holds it and the row shows its
        // battery icon.
        app.repeater(REPEATER, "SR01", false, 50);
        assertEquals(1, app.service.mScannerViewModel.getScannerState().getRepeaters().size());
        assertEquals(R.drawable.ic_repeater_yellow, icon(row("ST1234"), R.id.repeaterBatteryImage));
    }

    @Test
    public void repeaterDialogShowsTheRepeaterAndSwitchesToAnother() throws Exception {
        app = TestApp.start();
        app.probe(PROBE, "ST1234", 25, 80, 0);
        app.repeater(REPEATER, "SR01", false, 50);
        app.repeater("C0:11:22:33:44:04", "SR02", true, 90);
        // Opening the probe shows the repeater icon on the settings screen, and tapping that icon
        // opens the repeater dialog.
        row("ST1234").performClick();
        Host.idle();
        assertEquals(R.drawable.ic_repeater_yellow, icon(app.main.getWindow().getDecorView(), R.id.settingRepeaterBatteryImage));
        app.main.findViewById(R.id.settingRepeaterBatteryImage).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Current Repeater: SR01", text(dialog.getWindow().getDecorView(), R.id.repeaterDialogTitle));
        // The dialog details the current repeater and lists the other one, with 90 in brackets, as
        // its only entry.
        assertEquals("Connected to USB: No\nBattery: 50%\nCharging probe: No", text(dialog.getWindow().getDecorView(), R.id.repeaterDialogInfo));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.repeaterDialogPickMessage).getVisibility());
        ListView others = dialog.findViewById(R.id.repeaterDialogListView);
        assertEquals("SR02 (90)", others.getAdapter().getItem(0));
        // Picking that entry makes SR02 the current repeater, shown in a fresh dialog.
        others.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals("Current Repeater: SR02", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.repeaterDialogTitle));
    }
}
