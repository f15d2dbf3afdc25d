package com.brabetia.maverick;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.launcher.Host;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesThroughWelcomeThenStraightToMain() {
        Intent first = launch();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
        ViewPager pager = activity.findViewById(R.id.firstViewPager);
        assertTrue(activity.fragmentAdapter.getItem(0) instanceof WelcomeFragment);
        activity.findViewById(R.id.firstButton).performClick();
        assertEquals(activity.settingPageNum, pager.getCurrentItem());
        activity.findViewById(R.id.firstButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void mainScreenHasFivePagesDrivenByTheNavigation() {
        app.getSharedPreferences("UserInfo", 0).edit().putBoolean("first", false).commit();
        Host.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        Host.idle();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertEquals(5, menu.size());
        int[] ids = {R.id.navigation_probe, R.id.navigation_record, R.id.navigation_connect, R.id.navigation_info, R.id.navigation_setting};
        Class<?>[] pages = {ProbeWrapperFragment.class, RecordWrapperFragment.class, IPConnectFragment.class,
                TutorialWrapperFragment.class, SettingWrapperFragment.class};
        ViewPager pager = main.findViewById(R.id.mainViewPager);
        for (int i = 4; i >= 0; i--) {
            nav.setSelectedItemId(ids[i]);
            Host.idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(main.fragmentAdapter.getItem(i)));
        }
    }

    @Test
    public void serviceRunsInTheForegroundAndScans() {
        TestApp app = TestApp.start();
        assertNotNull(shadowOf(app.service).getLastForegroundNotification());
        assertTrue(app.service.mScannerViewModel.getScannerState().isScanning());
    }

    @Test
    public void bluetoothOffCardAsksToTurnItOnAndHidesOnceOn() {
        BluetoothAdapter.getDefaultAdapter().disable();
        ECPInBLEService service = Host.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        View card = main.findViewById(R.id.no_bluetooth_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertFalse(service.mScannerViewModel.getScannerState().isScanning());
        card.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(service.mScannerViewModel.getScannerState().isScanning());
    }

    @Test
    public void missingNearbyPermissionShowsItsCardAndIsRequested() {
        Host.startService();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_permission_card).getVisibility());
        assertEquals(app.getString(R.string.nearby_permission_required),
                ((TextView) main.findViewById(R.id.no_permission_card_title)).getText().toString());
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
    }
}
