/*
 * Robolectric tests of start-up and the main screen. launch builds SplashActivity and returns the
 * activity it starts next, which depends on the "first" flag in the UserInfo preferences. The
 * other tests start the Bluetooth service through Host or TestApp before MainActivity. They then
 * check the five-page navigation, foreground scanning, the cards for Bluetooth off and a missing
 * nearby permission, and that closing the main screen leaves no local broadcast receiver or
 * reminder thread behind. Each test gets a fresh Application from Host.prepare, which is kept for
 * preferences, permissions and broadcast lookups.
 */
package com.brabetia.maverick;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.launcher.Host;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.prepare();
    }

    private Intent launch() {
        // setup runs the splash activity through create, start and resume, so it has started its
        // next activity by the time the shadow is asked for it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesThroughWelcomeThenStraightToMain() {
        // No "first" flag is stored yet, so the splash must open the welcome flow.
        Intent first = launch();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
        ViewPager pager = activity.findViewById(R.id.firstViewPager);
        assertTrue(activity.fragmentAdapter.getItem(0) instanceof WelcomeFragment);
        // The first tap moves the pager to the settings page; a second tap there starts
        // MainActivity.
        activity.findViewById(R.id.firstButton).performClick();
        assertEquals(activity.settingPageNum, pager.getCurrentItem());
        activity.findViewById(R.id.firstButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch must go straight to main, so finishing the welcome flow has to have
        // stored the flag.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void mainScreenHasFivePagesDrivenByTheNavigation() {
        // commit writes the flag synchronously, so it is already set when the splash reads it.
        app.getSharedPreferences("UserInfo", 0).edit().putBoolean("first", false).commit();
        Host.startService();
        // The activity is built from the intent the splash started, as the launch flow would open
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        Host.idle();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertEquals(5, menu.size());
        int[] ids = {R.id.navigation_probe, R.id.navigation_record, R.id.navigation_connect, R.id.navigation_info, R.id.navigation_setting};
        Class<?>[] pages = {ProbeWrapperFragment.class, RecordWrapperFragment.class, IPConnectFragment.class,
                TutorialWrapperFragment.class, SettingWrapperFragment.class};
        ViewPager pager = main.findViewById(R.id.mainViewPager);
        // Going from 4 down to 0 means the first selection already moves the pager away from its
        // starting page.
        for (int i = 4; i >= 0; i--) {
            nav.setSelectedItemId(ids[i]);
            Host.idle();
            assertEquals(i, pager.getCurrentItem());
            // Adapter position i must hold the fragment class paired with ids[i].
            assertTrue(pages[i].isInstance(main.fragmentAdapter.getItem(i)));
        }
    }

    @Test
    public void serviceRunsInTheForegroundAndScans() {
        // TestApp.start also clears the local broadcast manager and the cook statics from earlier
        // tests.
        TestApp app = TestApp.start();
        // A recorded foreground notification shows that the service went to the foreground.
        assertNotNull(shadowOf(app.service).getLastForegroundNotification());
        assertTrue(app.service.mScannerViewModel.getScannerState().isScanning());
    }

    @Test
    public void bluetoothOffCardAsksToTurnItOnAndHidesOnceOn() {
        // Bluetooth is turned off before the service and activity start, so both see it off from
        // the beginning.
        BluetoothAdapter.getDefaultAdapter().disable();
        ECPInBLEService service = Host.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        View card = main.findViewById(R.id.no_bluetooth_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The scanner must not scan while Bluetooth is off.
        assertFalse(service.mScannerViewModel.getScannerState().isScanning());
        card.performClick();
        // Tapping the card must ask for Bluetooth to be turned on, through a request for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        // The state change is broadcast by hand with STATE_ON; after it the card hides and
        // scanning resumes.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(service.mScannerViewModel.getScannerState().isScanning());
    }

    @Test
    public void bluetoothOffCardStillShowsAfterTheNavigationIsReloaded() {
        TestApp phone = TestApp.start();
        phone.open(R.id.navigation_setting);
        // reloadNav rebuilds the navigation; the card must still react to Bluetooth state
        // broadcasts afterwards.
        phone.main.reloadNav();
        Host.idle();
        BluetoothAdapter.getDefaultAdapter().disable();
        phone.main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle();
        View card = phone.main.findViewById(R.id.no_bluetooth_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.main).getNextStartedActivityForResult().intent.getAction());
    }

    /** The main screen closes while a cook runs with the screen off: its receivers and reminder go with it. */
    @Test
    public void closingTheMainScreenLeavesNoReceiverOrReminderBehind() throws Exception {
        TestApp phone = TestApp.start();
        TestApp.noProbeTutorials();
        // The probe advertises at 25 °C with battery 80 and no flags; a cook named "Roast" is then
        // started on it.
        phone.probe("C0:11:22:33:44:01", "ST1234", 25, 80, 0);
        TestApp.startCook(phone.openProbe("ST1234").getView(), "Roast");
        // Threads are recorded before the screen turns off, so the reminder is the only new thread
        // named like a java.util.Timer thread.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        phone.main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        List<Thread> reminder = new ArrayList<>(Thread.getAllStackTraces().keySet());
        reminder.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
        assertEquals(1, reminder.size());
        RecordWrapperFragment records = (RecordWrapperFragment) phone.main.fragmentAdapter.getItem(1);
        // The list fragment is fetched before the activity is destroyed, so its receiver fields
        // can still be read afterwards.
        RecordFragment list = (RecordFragment) records.getChildFragmentManager().findFragmentById(R.id.recordContainer);

        // Pause, stop and destroy close the main screen as leaving it would.
        phone.controller.pause().stop().destroy();
        Host.idle();
        // join waits up to 5 s and returns either way; the isAlive check below records a thread
        // that has not ended.
        reminder.get(0).join(5000);
        // Ending the cooks stops their timer threads so they end with the test.
        phone.endCooks();
        // The local broadcast manager keeps its registrations in a map keyed by receiver, so
        // looking up each receiver field shows which are still registered.
        Map<BroadcastReceiver, ?> registered = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        List<String> left = new ArrayList<>();
        for (String name : new String[]{"recordChangedReceiver", "recordShownReceiver", "unitChangedReceiver"}) {
            if (registered.containsKey(ReflectionHelpers.<BroadcastReceiver>getField(list, name))) left.add(name);
        }
        for (String name : new String[]{"probeChangedReceiver", "languageReceiver"}) {
            if (registered.containsKey(ReflectionHelpers.<BroadcastReceiver>getField(phone.main, name))) left.add(name);
        }
        if (reminder.get(0).isAlive()) left.add("screen-lock reminder");
        // Names are collected rather than asserted one by one, so a failure lists every receiver
        // or thread left behind.
        assertEquals(new ArrayList<String>(), left);
    }

    @Test
    public void missingNearbyPermissionShowsItsCardAndIsRequested() {
        Host.startService();
        // The permission is denied after the service has started but before the activity is built,
        // so the main screen's start-up sees it missing.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_permission_card).getVisibility());
        assertEquals(app.getString(R.string.nearby_permission_required),
                ((TextView) main.findViewById(R.id.no_permission_card_title)).getText().toString());
        // The activity must have requested BLUETOOTH_SCAN in its last permission request.
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
    }
}
