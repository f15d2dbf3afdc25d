/*
 * Robolectric tests of sharing probe readings over Wi-Fi between two app instances in one process.
 * The server instance keeps its Bluetooth LE scans, while setUp stops the client instance's scans,
 * so the client only learns what reaches it over the network. setUp leaves both instances on step
 * 2 of the connect page. join then makes the server share and the client connect, waiting up to 5
 * s for each side. The tests cover readings reaching the client's list, a server stop with the
 * client's alert and rescan, a repeater's status, junk lines from a raw socket and a stop made by
 * the user, and tearDown closes both network sides after each test.
 */
package com.brabetia.maverick;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.devices.Devices;
import com.brabetia.maverick.launcher.Host;
import com.brabetia.maverick.ServerClient.Client;
import com.brabetia.maverick.ServerClient.IPBroadcast;
import com.brabetia.maverick.ServerClient.ProbeMessage;
import com.brabetia.maverick.objects.Repeater;
import com.google.gson.Gson;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two phones on one Wi-Fi (loopback), each the app with its own service and main screen: the
 * server phone has the probes in range, the client phone is out of their range.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private TestApp server, client;
    /**
     * Shadow of the client's notification manager; notification id 10 is the Wi-Fi disconnect
     * alert that the tests check.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        server = TestApp.start();
        step2(server);
        // The scan callbacks registered so far belong to the server instance, and any added after
        // startAnother are the client's.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        List<ScanCallback> inRange = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
        client = TestApp.startAnother();
        // Stopping the client's scans puts it out of the probes' range, so any probe it lists must
        // come over Wi-Fi; the list is copied because stopScan changes the shadow's callback set.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            if (!inRange.contains(callback)) {
                scanner.stopScan(callback);
            }
        }
        step2(client);
        notifications = shadowOf((NotificationManager) client.main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Closes the client before the server, then idles to run the work the shutdown posted.
        client.service.destroyWifiClient();
        server.service.destroyServer();
        Host.idle();
    }

    private static void page(TestApp app, int item) {
        ((BottomNavigationView) app.main.findViewById(R.id.nav_view)).setSelectedItemId(item);
        Host.idle();
    }

    /** Opens the connect page and its step 2 (the roles), as a user already on the Wi-Fi does. */
    private static void step2(TestApp app) {
        page(app, R.id.navigation_connect);
        app.main.findViewById(R.id.step1Text3).performClick();
        Host.idle();
    }

    private static void tap(TestApp app, int id) {
        app.main.findViewById(id).performClick();
        Host.idle();
    }

    private static boolean shows(TestApp app, int id) {
        return app.main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The server phone taps the server button, then the client phone the client button. */
    private void join() throws InterruptedException {
        tap(server, R.id.serverConnectButton);
        // The server must show that it is sharing before the client taps, so that the client has a
        // host to find.
        assertTrue(Host.waitFor(() -> shows(server, R.id.serverPhoneText), 5000));
        tap(client, R.id.clientConnectButton);
        // The join counts as done only when both sides agree: the client shows its phone text and
        // the server counts exactly one client.
        assertTrue(Host.waitFor(() -> shows(client, R.id.clientPhoneText) && server.service.getClientNumber() == 1, 5000));
    }

    private String clientRowTemperature() {
        View row = ((RecyclerView) client.main.findViewById(R.id.guideCooklist)).getChildAt(0);
        // Null while the list has no row yet, so callers can poll this without a
        // NullPointerException.
        return row == null ? null : ((TextView) row.findViewById(R.id.currentTemperatureText)).getText().toString();
    }

    @Test
    public void aPhoneThatJoinsTheServerListsItsProbesWithTheWifiIcon() throws Exception {
        join();
        server.probe("C0:11:22:33:44:01", "ST1234", 25, 80, 0);
        assertTrue(Host.waitFor(() -> client.device("ST1234") != null, 5000));
        page(client, R.id.navigation_probe);
        // 25 °C shows as 77°F, since 25 × 9/5 + 32 = 77; in the same way, 30 °C gives 86°F below.
        assertEquals("77°F", clientRowTemperature());
        View row = ((RecyclerView) client.main.findViewById(R.id.guideCooklist)).getChildAt(0);
        // The Wi-Fi icon marks the row as fed by the server rather than by the client's own scan.
        assertEquals(View.VISIBLE, row.findViewById(R.id.wifiProbeIcon).getVisibility());

        server.probe("C0:11:22:33:44:01", "ST1234", 30, 80, 0);
        assertTrue(Host.waitFor(() -> "86°F".equals(clientRowTemperature()), 5000));
    }

    @Test
    public void stoppingTheServerDisconnectsTheClientWhichAlertsAndScansAgain() throws Exception {
        join();
        page(client, R.id.navigation_probe);
        // Tapping the server button while it is sharing asks whether to stop, giving the number of
        // connected phones.
        tap(server, R.id.serverConnectButton);
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connected phones: 1", shadowOf(stop).getMessage().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the server stops, the client goes back to scanning for a host, posts notification
        // 10 and shows the searching dialog.
        assertTrue(Host.waitFor(client.service::wifiClientScanning, 5000));
        Notification alert = notifications.getNotification(10);
        assertEquals("Wi-Fi Disconnected", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Searching for a Wi-Fi host…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the scan finds the phone once it shares again
        tap(server, R.id.serverConnectButton);
        // The client's connect page is opened so that its phone text can show once it reconnects,
        // and the reconnect clears notification 10.
        page(client, R.id.navigation_connect);
        assertTrue(Host.waitFor(() -> shows(client, R.id.clientPhoneText), 5000));
        assertNull(notifications.getNotification(10));
    }

    @Test
    public void aRepeaterReachesTheClientAsARepeater() throws Exception {
        join();
        // The client's own repeater list: since its scans were stopped in setUp, the repeater can
        // only reach it through the server.
        List<Repeater> repeaters = client.service.mScannerViewModel.getScannerState().getRepeaters();
        boolean shown = false;
        // A new repeater may ignore its readings for 2.5 s; it advertises again twice a second.
        for (int i = 0; i < 16 && !shown; i++) {
            Devices.advertise("C0:11:22:33:44:99", Devices.repeater("SR01", false, true, 50, true));
            // Each try waits up to 500 ms, so 16 tries give about 8 s, well past the 2.5 s in
            // which a new repeater may be ignored.
            shown = Host.waitFor(() -> !repeaters.isEmpty() && repeaters.get(0).getBattery() == 50, 500);
        }
        assertTrue(shown);
        Repeater repeater = repeaters.get(0);
        assertEquals("SR01", repeater.getName());
        assertEquals("C0:11:22:33:44:99", repeater.getAddress());
        assertTrue(repeater.isPowered() && repeater.isRepeat() && !repeater.isChargingProbe());
        assertNull(client.device("SR01"));
    }

    /** A server whose lines include an empty one, one without an id and one that is not JSON. */
    @Test
    public void linesThatNameNoProbeAreSkippedAndTheConnectionStays() throws Exception {
        // A raw ServerSocket on port 8082 takes the server's place for the client to connect to;
        // accept gives up after 5 s.
        try (ServerSocket other = new ServerSocket(8082)) {
            other.setSoTimeout(5000);
            // The server instance announces its address so that the client can find the socket;
            // the broadcast is stopped in finally whatever the outcome.
            IPBroadcast announce = new IPBroadcast(server.main.getApplicationContext(), null);
            announce.sendBroadcast();
            tap(client, R.id.clientConnectButton);
            try (Socket socket = other.accept()) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println("");
                out.println("{\"current\":30,\"battery\":80}");
                out.println("hello");
                // Only this last line names a probe; the client must reach it after the three bad
                // lines while keeping the connection open.
                out.println(new Gson().toJson(new ProbeMessage("ST1234", 25, 80, new Date(), false, null)));
                assertTrue(Host.waitFor(() -> client.device("ST1234") != null, 5000));
                assertEquals(Client.CONNECTED, client.service.getWifiClientState());
            } finally {
                announce.stopBroadcast();
            }
        }
    }

    @Test
    public void theUserStoppingTheClientLeavesWithoutTheDisconnectAlert() throws Exception {
        join();
        tap(client, R.id.clientConnectButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> server.service.getClientNumber() == 0, 5000));
        // A stop the user asks for posts no disconnect notification, unlike a stop by the server.
        assertNull(notifications.getNotification(10));
        assertTrue(client.service.isWifiClientNull());
        assertEquals(View.INVISIBLE, client.main.findViewById(R.id.clientPhoneText).getVisibility());
    }
}
