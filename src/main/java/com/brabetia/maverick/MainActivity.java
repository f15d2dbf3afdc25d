/*
 * Hosts the app's main screen: a five-page pager driven by a bottom navigation bar, on top of a
 * bound Bluetooth service that scans for probes. onCreate starts and binds that service, loads
 * saved settings, records, ids, tasks and names, registers system and local receivers, checks
 * permissions and builds notification channels. The pager and navigation bar are only found once
 * onServiceConnected runs. Receivers for Bluetooth, location and screen state show or hide the
 * status cards, restart scanning and run a repeating reminder while the screen is off.
 * onActivityResult and onRequestPermissionsResult finish the flows that the public helpers start.
 */
package com.brabetia.maverick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.OnGoingTask;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.objects.RecordCodable;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Every non-static field gets its value here. Each receiver and listener is an anonymous class
     * so it can reach the activity's fields, and none of them is registered until onCreate runs.
     */
    public MainActivity() {
        TAG = "Mimic";

        // records starts empty and is replaced by the stored list in loadRecordAndID when one
        // exists.
        records = new ArrayList<>();
        currentProbeID = null;
        currentRecord = null;

        mJustPressedToScan = false;
        mScanningStartedAlready = false;
        currentPage = 0;

        // Request codes. onActivityResult tells results apart only by this value, so 5, 6 and 7
        // must stay distinct from PICK_IMAGE (1), REQUEST_CODE (2) and CAPTURE_IMAGE_REQUEST (4).
        REQUEST_ENABLE_BT = 5;
        REQUEST_ENABLE_LM = 6;
        PICK_TEXT = 7;
        // imageName fixes the one photo file, IMG_myImage.jpg in the app's pictures folder.
        // captureImage writes it, onActivityResult reads it back, and checkPermission deletes it
        // at start.
        imageName = "myImage";
        spinning = false;
        mBound = false;
        recordLimit = 100;
        // showBackgroundLocationDialog sets this to true before doing anything else, so the
        // background location prompt is offered at most once per activity instance.
        backgroundLocationShown = false;

        // Stops the loading spinner. onServiceConnected starts it with GIF_INTENT start=true, and
        // a probe reload that arrives before its 5-second timeout ends it early.
        probeChangedReceiver = new BroadcastReceiver() {
            @SuppressLint("WrongConstant")
            @Override
            public void onReceive(Context mContext, Intent intent) {
                Intent i = new Intent(IntentActions.GIF_INTENT);
                i.putExtra("start", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        };
        // A tap on the tab already shown is handed to that page's wrapper fragment through
        // onTabClick, the same call onBackPressed uses to close inner views. A tap on another tab
        // switches the pager. While showcase is true, every tab returns false, so the bar refuses
        // the selection. currentPage is updated before the switch in every accepted case.
        mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_probe:
                        if (showcase)
                            return false;
                        currentPage = probePageNum;
                        if (pager.getCurrentItem() == probePageNum) {
                            Log.i("Tab", "onTabClick");

                            ((ProbeWrapperFragment)fragmentAdapter.getItem(probePageNum)).onTabClick();

                        } else {
                            pager.setCurrentItem(probePageNum);
                        }
                        return true;

                    case R.id.navigation_record:
                        if (showcase)
                            return false;
                        currentPage = recordPageNum;
                        if (pager.getCurrentItem() == recordPageNum) {
                            ((RecordWrapperFragment)fragmentAdapter.getItem(recordPageNum)).onTabClick();
                        } else {
                            pager.setCurrentItem(recordPageNum);
                        }
                        return true;
                    // The connect page has no onTabClick, so a repeat tap on it only sets the same
                    // item again.
                    case R.id.navigation_connect:
                        if (showcase)
                            return false;
                        currentPage = connectPageNum;
                        pager.setCurrentItem(connectPageNum);
                        return true;
                    case R.id.navigation_info:
                        if (showcase)
                            return false;
                        currentPage = tutorialPageNum;
                        if (pager.getCurrentItem() == tutorialPageNum){
                            ((TutorialWrapperFragment)fragmentAdapter.getItem(tutorialPageNum)).onTabClick();
                        } else {
                            pager.setCurrentItem(tutorialPageNum);
                        }
                        return true;
                    case R.id.navigation_setting:
                        if (showcase)
                            return false;
                        currentPage = settingPageNum;
                        if (pager.getCurrentItem() == settingPageNum){
                            ((SettingWrapperFragment)fragmentAdapter.getItem(settingPageNum)).onTabClick();
                        }
                        else {
                            pager.setCurrentItem(settingPageNum);
                        }
                        return true;
                }

                // Item ids not listed above reject the selection.
                return false;
            }
        };
        // Follows the Bluetooth adapter state. Turning off stops the scan and shows the Bluetooth
        // card; turning on hides the card and restarts the scan. ERROR and the turning-on or
        // turning-off states fall through the switch and change nothing.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            if (ecpInBLEService != null) {
                                ecpInBLEService.stopScan();
                            }
                            if (pager.getCurrentItem() == probePageNum) {
                                Intent i = new Intent(IntentActions.RELOAD_PROBE_INTENT);
                                // The id extra is sent empty, so no single probe is named in the
                                // reload.
                                i.putExtra("id", "");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            }

                            if (bluetoothOffCardView != null) {
                                bluetoothOffCardView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Log.i("Main Act", "BLE On");
                            if (bluetoothOffCardView != null)
                                bluetoothOffCardView.setVisibility(View.GONE);
                            // The scan restarts and the probe page reloads only once the service
                            // is bound. Before that, hiding the card is the only change.
                            if (ecpInBLEService != null) {
                                ecpInBLEService.startScan();
                                if (pager.getCurrentItem() == probePageNum) {
                                    Intent i = new Intent(IntentActions.RELOAD_PROBE_INTENT);
                                    i.putExtra("id", "");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                }
                            }
                            break;
                    }
                }
            }
        };

        // Runs on PROVIDERS_CHANGED_ACTION. LOCATION_MODE 0 is LOCATION_MODE_OFF, and in that case
        // the card is shown only below Android 12 (S), which matches checkPermission asking for
        // fine location only on those versions. Any other mode hides the card and, when the
        // service is bound, restarts the scan.
        locationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ContentResolver contentResolver = getContentResolver();
                Log.i("Main Act", "location On");

                int mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                if (mode == 0) {
                    if(locationOffCardView != null && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                        locationOffCardView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(locationOffCardView != null)
                        locationOffCardView.setVisibility(View.GONE);
                    if (ecpInBLEService != null) {
                        ecpInBLEService.startScan();
                        if (pager.getCurrentItem() == probePageNum) {
                            Intent i = new Intent(IntentActions.RELOAD_PROBE_INTENT);
                            i.putExtra("id", "");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }
                    }
                }
            }
        };

        // Screen events drive the cooking reminder. On SCREEN_OFF, if any scanned device reports
        // getCooking(), a new Timer runs screenTimerTask at once and then every 600000 ms (10
        // minutes). SCREEN_ON and USER_PRESENT cancel it. The device loop reads ecpInBLEService
        // directly, so it needs the service to be bound when the screen turns off.
        noticeReceiver = new BroadcastReceiver() {
            @SuppressLint("WakelockTimeout")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    boolean stillOn = false;
                    // stillOn becomes true if at least one device is cooking; with none, no timer
                    // is started.
                    for (DiscoveredBluetoothDevice d : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
                        if (d.getCooking()) {
                            stillOn = true;
                        }
                    }
                    if (!stillOn) {
                        return;
                    }
                    TimerTask tt = new screenTimerTask(context);
                    timer = new Timer();
                    // A delay of 0 makes the first reminder run straight after the screen turns
                    // off.
                    timer.schedule(tt, 0, 600000);
                    Log.d(TAG, "android.intent.action.SCREEN_OFF");
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (timer != null)
                        timer.cancel();
                    Log.d(TAG, "android.intent.action.SCREEN_ON");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (timer != null)
                        timer.cancel();
                    Log.d(TAG, "android.intent.action.SCREEN_ON");
                }
            }
        };

        // After a language change, the two old channel ids are deleted and the six current
        // channels are created again. This makes their user-visible names be read again from the
        // string resources in the new language.
        languageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.deleteNotificationChannel("ECPin");
                        notificationManager.deleteNotificationChannel("ECPin_Pro");
                        CharSequence name1 = getString(R.string.ecpin_status);
                        NotificationChannel channel = new NotificationChannel("ecpin_status",
                                name1,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                        CharSequence name2 = getString(R.string.repeater_status);
                        NotificationChannel channel2 = new NotificationChannel("ecpin_range",
                                name2,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel2);
                        CharSequence name3 = getString(R.string.cooking_status);
                        NotificationChannel channel3 = new NotificationChannel("cooking_status",
                                name3,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel3);
                        CharSequence name4 = getString(R.string.cooking_reminders);
                        NotificationChannel channel4 = new NotificationChannel("cook_reminder",
                                name4,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel4);
                        CharSequence name5 = getString(R.string.ecpin_connect);
                        NotificationChannel channel5 = new NotificationChannel("ecpin_connect",
                                name5,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel5);
                        CharSequence name6 = getString(R.string.phone_status);
                        NotificationChannel channel6 = new NotificationChannel("phone_status",
                                name6,
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel6);
                    }
                }
            }
        };
    }

    /**
     * Page indices. They must match the order in which setUpViewPager adds the fragments: probe,
     * record, connect, tutorial, setting.
     */
    public static final int probePageNum = 0;
    public static final int recordPageNum = 1;
    public static final int connectPageNum = 2;
    public static final int tutorialPageNum = 3;
    public static final int settingPageNum = 4;

    private final String TAG;
    public static final int PICK_IMAGE = 1;
    static final int REQUEST_CODE = 2;
    /**
     * idList, nameHashMap and tasks are static, so they are shared by every instance and outlive
     * one activity. loadRecordAndID, loadMap and loadTasks replace them at start.
     */
    public static ArrayList<String> idList = new ArrayList<>();
    public static HashMap<String, String> nameHashMap = new HashMap<String, String>();
    public static ArrayList<OnGoingTask> tasks = new ArrayList<>();
    public ArrayList<Record> records;
    private String currentProbeID;
    private Record currentRecord;
    /**
     * While true, showcase blocks bottom navigation; onCreate resets it to false.
     */
    static boolean showcase = false;
    public FragmentAdapter fragmentAdapter;
    /**
     * Static copies of the "unit", "language" and "filter" settings from the UserInfo preferences.
     * They are refreshed in onCreate and onResume, with defaults 1, 0 and true.
     */
    public static int temperatureUnit = 1;
    public static int language = 0;
    public static boolean on = true;
    public static String FILTER_BY_NAME_PREFIX = "ST";
    public static String FILTER_BY_NAME_PREFIX_REPEATER = "SR";
    private CardView bluetoothOffCardView;
    private CardView locationOffCardView;
    private CardView permissionCardView;
    private TextView permissionCardViewTitle;
    protected boolean mJustPressedToScan;
    protected boolean mScanningStartedAlready;
    private AlertDialog alertWifiDisconnectDialog;
    /**
     * Only accepted navigation taps change currentPage; swipes and the jumps in reloadNav leave it
     * as it was.
     */
    public int currentPage = 0;
    SharedPreferences settings;
    int REQUEST_ENABLE_BT;
    int REQUEST_ENABLE_LM;
    int PICK_TEXT;
    final String imageName;
    BottomNavigationView navView;
    public boolean spinning = false;
    boolean mBound = false;
    /**
     * wakeLock is a partial wake lock held for at most 10 minutes from onCreate, and wifiLock is
     * held with no timeout. onDestroy releases both if they are still held.
     */
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    final int recordLimit;
    boolean backgroundLocationShown = false;
    BroadcastReceiver locationReceiver;
    BroadcastReceiver noticeReceiver;
    /** The screen-lock reminder started by noticeReceiver; cancelled on screen on, unlock and destroy. */
    Timer timer;
    BroadcastReceiver languageReceiver;

    private final BroadcastReceiver probeChangedReceiver;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener;
    private final BroadcastReceiver mReceiver;

    static final int CAPTURE_IMAGE_REQUEST = 4;

    /**
     * pager and navView stay null until the service first binds, because onServiceConnected is
     * where they are found.
     */
    NoSwipeViewPager pager;

    private MainActivityServiceConnection connection;
    /**
     * ecpInBLEService is null before binding and after onDestroy. Code that reads it without a
     * null check needs the binding to have completed.
     */
    public ECPInBLEService ecpInBLEService;

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the fragment manager restores no saved
        // fragments. The pager's fragments are always created new in setUpViewPager.
        super.onCreate(null);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(powerManager != null){
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ecpinPro:wakeLock");
            // The wake lock times out after 10 * 60 * 1000 = 600000 ms, even if onDestroy never
            // runs.
            wakeLock.acquire(10 * 60 * 1000L);
        }

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null){
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
            wifiLock.acquire();
        }

        // Tasks are loaded first, before settings are read or the service is started.
        loadTasks();
        showcase = false;
        //register BroadcastReceiver on phone status change
        IntentFilter noticeFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        noticeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        noticeFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(noticeReceiver, noticeFilter);
        //load setting
        settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        temperatureUnit = settings.getInt("unit", 1);
        language = settings.getInt("language", 0);
        on = settings.getBoolean("filter", true);
        // Alert thresholds are pushed into DiscoveredBluetoothDevice: low battery defaults to 1,
        // and overheat to 100 with "overheatF" false.
        DiscoveredBluetoothDevice.setLowBatteryThreshold(settings.getInt("lowBattery", 1));
        DiscoveredBluetoothDevice.setOverHeatTemperature(settings.getInt("overheat", 100), settings.getBoolean("overheatF", false));
        Log.i("Setting", "unit = " + temperatureUnit + ", language = " + language);
        //Bluetooth Service
        Intent intent = new Intent(MainActivity.this, ECPInBLEService.class);
        intent.setAction(IntentActions.START_FOREGROUND_INTENT);
        // From Android 8 (O), a service started this way must be started as a foreground service,
        // and it then has to call startForeground itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else {
            startService(intent);
        }

        // Two local receivers: a probe reload ends the spinner, and a language change rebuilds the
        // channels.
        IntentFilter filter = new IntentFilter(IntentActions.RELOAD_PROBE_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(probeChangedReceiver, filter);
        IntentFilter languageFilter = new IntentFilter(IntentActions.LANGUAGE_CHANGED_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, languageFilter);
        // The layout is set only after the receivers are registered. The card views below can only
        // be found after this call.
        setContentView(R.layout.activity_main);

        // Restart scanning if nothing was found within 10 seconds
        final Runnable r = () -> {
            try {
                if (ecpInBLEService.mScannerViewModel.getScannerState().getDevices().isEmpty()) {
                    Log.d("MainAct", "ecpInBLEService.mScannerViewModel.getScannerState().getDevices().isEmpty()");
                    Intent reloadIntent = new Intent(IntentActions.RESTART_SCANNING_INTENT);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reloadIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Ten seconds after creation, an empty device list triggers a RESTART_SCANNING_INTENT
        // broadcast. If the service is not bound yet, the access throws, the catch prints it, and
        // no restart is sent.
        Handler handler = new Handler();
        handler.postDelayed(r, 10000);
        bluetoothOffCardView = findViewById(R.id.no_bluetooth_card);
        locationOffCardView = findViewById(R.id.no_location_card);
        permissionCardView = findViewById(R.id.no_permission_card);
        permissionCardViewTitle = findViewById(R.id.no_permission_card_title);

        bluetoothOffCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBlueTooth();
            }
        });

        locationOffCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        // Opens this app's page in system settings, where the missing permissions can be granted
        // by hand.
        permissionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                i.setData(uri);
                startActivity(i);
            }
        });

        // Records, ids and the name map are loaded before checkPermission runs and before the
        // service binds.
        loadRecordAndID();
        nameHashMap = loadMap();

        checkPermission();

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // isProviderEnabled may throw; any failure counts as that provider being off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        // Example: on Android 11 with both providers off, the card shows. On Android 12 or later
        // it stays hidden whatever the providers report.
        if (!gps_enabled && !network_enabled && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            locationOffCardView.setVisibility(View.VISIBLE);
        } else
            locationOffCardView.setVisibility(View.GONE);
        IntentFilter locationfilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

        registerReceiver(locationReceiver, locationfilter);

        // A device with no Bluetooth adapter keeps the card hidden, because there is nothing to
        // turn on.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!Utils.isBleEnabled()) {
                bluetoothOffCardView.setVisibility(View.VISIBLE);
            } else
                bluetoothOffCardView.setVisibility(View.GONE);
        } else {
            bluetoothOffCardView.setVisibility(View.GONE);
        }
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter btfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered with the activity, so onDestroy has to unregister it, together with the
        // location and screen receivers.
        registerReceiver(mReceiver, btfilter);

        // One connection object is kept and reused, so the rebind in onResume and the unbind in
        // onDestroy work on the same instance. Binding goes through the application context, so
        // unbinding must go through it too.
        if (connection == null)
            connection = new MainActivityServiceConnection(MainActivity.this);
        Intent i = new Intent(MainActivity.this, ECPInBLEService.class);
        getApplicationContext().bindService(i, connection, BIND_AUTO_CREATE);
        // Creates instance of the manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Checks whether an update is available.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
            // The update dialog appears only when the update library reports UPDATE_AVAILABLE. Any
            // other answer, or a failed check, shows nothing.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);
                builder.setTitle(
                        getString(R.string.update_available));

                builder.setMessage(
                        getString(R.string.update_available_content));

                builder.setPositiveButton(
                        getString(R.string.update_app),
                        new UpdateAppListener(this));

                builder.setNegativeButton(
                        getString(R.string.ok),
                        new OkListener(this));

                builder.show();
            }
        });

        // Notification channels exist only from Android 8 (O). Three old channel ids are deleted
        // and six current ones are created with high importance. Creating a channel that already
        // exists keeps the user's settings for it and only refreshes its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel("ECPin");
                notificationManager.deleteNotificationChannel("ECPin_Pro");
                notificationManager.deleteNotificationChannel("STAKE");
                CharSequence name1 = getString(R.string.ecpin_status);
                NotificationChannel channel = new NotificationChannel("ecpin_status",
                        name1,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                CharSequence name2 = getString(R.string.repeater_status);
                NotificationChannel channel2 = new NotificationChannel("ecpin_range",
                        name2,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel2);
                CharSequence name3 = getString(R.string.cooking_status);
                NotificationChannel channel3 = new NotificationChannel("cooking_status",
                        name3,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel3);
                CharSequence name4 = getString(R.string.cooking_reminders);
                NotificationChannel channel4 = new NotificationChannel("cook_reminder",
                        name4,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel4);
                CharSequence name5 = getString(R.string.ecpin_connect);
                NotificationChannel channel5 = new NotificationChannel("ecpin_connect",
                        name5,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel5);
                CharSequence name6 = getString(R.string.phone_status);
                NotificationChannel channel6 = new NotificationChannel("phone_status",
                        name6,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel6);
            }
        }
    }
    /**
     * Gathers every missing permission into one request. Fine location counts below Android 12,
     * and BLUETOOTH_SCAN and BLUETOOTH_CONNECT from 12 on; camera and both storage permissions
     * count on every version. Example: on Android 12 with nothing granted, the request lists
     * CAMERA, READ_EXTERNAL_STORAGE, BLUETOOTH_SCAN, BLUETOOTH_CONNECT and WRITE_EXTERNAL_STORAGE,
     * in that order.
     */
    private void checkPermission() {
        // Collect the runtime permissions that are still missing
        List<String> stringList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            stringList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            stringList.add(android.Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            stringList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stringList.add(android.Manifest.permission.BLUETOOTH_SCAN);
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stringList.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            stringList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // When write access is already granted, a photo file left over from an earlier capture
            // is deleted at each start.
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (storageDir != null) {
                File imagePath = new File(storageDir.getPath() + File.separator +"IMG_"+imageName+".jpg");
                if (imagePath.exists()) {
                    imagePath.delete();
                }
            }
        }

        // An empty list sends no request, so no result callback follows from this method.
        if(stringList.size() != 0){
            String permissionList [] = new String[stringList.size()];
            for(int i = 0; i < stringList.size(); i++) {
                permissionList[i] = stringList.get(i);
            }
            // Request all permissions
            ActivityCompat.requestPermissions(MainActivity.this, permissionList, REQUEST_CODE);
        }
        // Only Android 10 and 11 (Q to R) ask for background location separately, and only after
        // fine location is granted. backgroundLocationShown limits the dialog to once per
        // instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !backgroundLocationShown
                && ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showBackgroundLocationDialog(MainActivity.this);
        }
    }
    /**
     * Shows the permission card only while a permission that scanning depends on is missing. Below
     * Android 12 the title names location; from 12 on it names nearby devices. It does nothing if
     * the card views are not set.
     */
    private void handlePermissionMissing() {
        if (permissionCardView != null && permissionCardViewTitle != null) {
            permissionCardViewTitle.setText(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                    getString(R.string.permission) + ": " + getString(R.string.location_acknowledge_title) :getString(R.string.nearby_permission_required));
            permissionCardView.setVisibility(isPermissionForBluetoothMissing() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the same version split as checkPermission but only for the scanning permissions; camera
     * and storage do not count here.
     */
    private boolean isPermissionForBluetoothMissing() {
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * The order of addFragment calls sets the page numbers 0 to 4. onPageSelected asks the probe
     * table or the record list to reload when its page becomes current. RECORD_SHOWN_INTENT goes
     * out separately, once scrolling settles on the record page.
     */
    private void setUpViewPager(ViewPager viewPager) {

        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), MainActivity.this);
        fragmentAdapter.addFragment(new ProbeWrapperFragment());
        fragmentAdapter.addFragment(new RecordWrapperFragment());
        fragmentAdapter.addFragment(new IPConnectFragment());
        fragmentAdapter.addFragment(new TutorialWrapperFragment());
        fragmentAdapter.addFragment(new SettingWrapperFragment());

        viewPager.setAdapter(fragmentAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position == probePageNum){
                    Intent intent = new Intent(IntentActions.RELOAD_PROBE_TABLE_INTENT);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                else if(position == recordPageNum){
                    Intent recordIntent = new Intent(IntentActions.RELOAD_RECORD_INTENT);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recordIntent);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // SCROLL_STATE_IDLE means the page animation has finished, so this fires after the
                // record page is fully in view.
                if(state== ViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem()==recordPageNum) {
                    Intent recordIntent = new Intent(IntentActions.RECORD_SHOWN_INTENT);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recordIntent);
                }
            }
        });
    }

    /**
     * Shows the system enable dialog only when the adapter is off. onActivityResult has no branch
     * for REQUEST_ENABLE_BT; the adapter state receiver reacts to the change instead.
     */
    private void requestBlueTooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, REQUEST_ENABLE_BT);
        }
    }
    /**
     * The outcome reaches the app through locationReceiver, since onActivityResult has no branch
     * for REQUEST_ENABLE_LM.
     */
    private void requestLocation() {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(i, REQUEST_ENABLE_LM);
    }

    /**
     * Inflates a new layout over the whole screen, so every view field is found again and given
     * its listeners. The same fragmentAdapter is attached to the new pager, and the screen ends on
     * the settings page with its tab selected. It needs pager and fragmentAdapter, which exist
     * only after the service has bound.
     */
    public void reloadNav() {
        Log.i("reloadNav", "reloadNav");
        int previousPage = pager.getCurrentItem();
        setContentView(R.layout.activity_main);
        // The status cards are new views too, so their fields and click listeners follow them.
        bluetoothOffCardView = findViewById(R.id.no_bluetooth_card);
        bluetoothOffCardView.setOnClickListener(v -> requestBlueTooth());
        locationOffCardView = findViewById(R.id.no_location_card);
        locationOffCardView.setOnClickListener(v -> requestLocation());
        permissionCardView = findViewById(R.id.no_permission_card);
        permissionCardViewTitle = findViewById(R.id.no_permission_card_title);
        permissionCardView.setOnClickListener(v -> startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null))));
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        pager = findViewById(R.id.mainViewPager);
        fragmentAdapter.notifyDataSetChanged();

        pager.setAdapter(fragmentAdapter);

        pager.setCurrentItem(settingPageNum);
        navView.setSelectedItemId(R.id.navigation_setting);
    }

    /**
     * Stays true for 2000 ms after a first back press that reached the exit check.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * A second back press within two seconds finishes the task and ends the process. Otherwise it
     * shows a toast and sets the flag, which a delayed Runnable clears. Example: presses at 0 s
     * and 1.5 s exit; presses at 0 s and 2.5 s each only show the toast.
     */
    private void handleBackClickedTwice(){
        if (doubleBackToExitPressedOnce) {
            finishAndRemoveTask();
            System.exit(0);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        // The record, settings and tutorial handlers return true when nothing is left to close.
        // The probe tab's returns whether probe settings stay open, so only its list offers to
        // exit. The connect page (2) has no handler, so it always goes straight to the exit check.
        boolean exit = true;
        if(pager.getCurrentItem() == probePageNum) {
            // exit is read before onTabClick runs, so a back press that closes the probe settings
            // does not also count toward leaving.
            exit = !isProbeSettingShowing();
            ((ProbeWrapperFragment)fragmentAdapter.getItem(probePageNum)).onTabClick();
        }
        else if(pager.getCurrentItem() == recordPageNum){
            exit = ((RecordWrapperFragment)fragmentAdapter.getItem(recordPageNum)).onTabClick();
        }
        else if (pager.getCurrentItem() == settingPageNum){
            exit = ((SettingWrapperFragment)fragmentAdapter.getItem(settingPageNum)).onTabClick();
        }
        else if (pager.getCurrentItem() == tutorialPageNum){
            exit = ((TutorialWrapperFragment)fragmentAdapter.getItem(tutorialPageNum)).onTabClick();
        }
        if (exit) {
            handleBackClickedTwice();
        }
    }


    /**
     * Saves records, ids and names every time the screen leaves view, so changes are kept if the
     * process is later killed in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        storeRecordAndID();
        saveMap(nameHashMap);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the screen on while this activity is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Checking here picks up permissions granted in system settings, for example after using
        // the permission card.
        handlePermissionMissing();
        settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        temperatureUnit = settings.getInt("unit", 1);
        language = settings.getInt("language", 0);
        on = settings.getBoolean("filter", true);
        DiscoveredBluetoothDevice.setLowBatteryThreshold(settings.getInt("lowBattery", 1));
        // Rebinds only when no service reference is held.
        if (ecpInBLEService == null) {
            if (connection == null)
                connection = new MainActivityServiceConnection(MainActivity.this);
            Intent intent = new Intent(MainActivity.this, ECPInBLEService.class);
            getApplicationContext().bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {

        Log.i("Main act", "onDestroy");
        super.onDestroy();
        // Unbinds through the application context because that is the context that bound it.
        getApplicationContext().unbindService(connection);

        ecpInBLEService = null;

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Each receiver gets its own try, so one failure does not skip the rest.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Error", String.valueOf(e));
        }

        try {
            unregisterReceiver(noticeReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Error", String.valueOf(e));
        }

        try {
            unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Error", String.valueOf(e));
        }
        // LocalBroadcastManager ignores a receiver it does not hold, so these need no guard.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(probeChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
        // Stops any screen-off reminder still running, so it cannot fire after the activity is
        // gone.
        if (timer != null)
            timer.cancel();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Offers to pass favourite's cooking to another probe through inheritCooking. Nothing happens
     * when favourite's cooking state is null, 0 or 3. Only devices whose state is 0 are offered.
     * With none, a toast says no probe is available.
     */
    public void showInheritCookDialog(final DiscoveredBluetoothDevice favourite) {
        if (favourite.getmCookingState().getValue() == null || favourite.getmCookingState().getValue() == 0 || favourite.getmCookingState().getValue() == 3) {
            return;
        }
        List<DiscoveredBluetoothDevice> probes = ecpInBLEService.mScannerViewModel.getScannerState().getDevices();
        final List<DiscoveredBluetoothDevice> availableProbes = new ArrayList<>();
        for (DiscoveredBluetoothDevice p : probes) {
            if (p.getmCookingState().getValue() != null && p.getmCookingState().getValue() ==  0) {
                availableProbes.add(p);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);
        builder.setTitle(getString(R.string.change_probe));
        // Each entry shows the device's user-defined name, or its id when that name is null or
        // empty. The index in the dialog matches the index in availableProbes.
        String[] listItems = new String[availableProbes.size()];
        for (int i = 0; i < availableProbes.size(); i++) {
            String userdefineName = availableProbes.get(i).getId();
            if (availableProbes.get(i).getUserDefinedName() != null && !availableProbes.get(i).getUserDefinedName().equals("")) {
                userdefineName = availableProbes.get(i).getUserDefinedName();
            }
            listItems[i] = userdefineName;
        }

        if (!availableProbes.isEmpty()) {
            builder.setItems(listItems, (dialog, which) -> {
                availableProbes.get(which).inheritCooking(this, favourite);
                // The reload and COOK_START broadcasts are sent only when the probe page is
                // current. COOK_START carries the favourite's id, not the chosen probe's id.
                if (pager.getCurrentItem() == probePageNum) {
                    Intent probeIntent = new Intent(IntentActions.RELOAD_PROBE_SHOWN_INTENT);
                    probeIntent.putExtra("id", availableProbes.get(which).getId());
                    LocalBroadcastManager br = LocalBroadcastManager.getInstance(this);
                    br.sendBroadcast(probeIntent);
                    Intent intent = new Intent(IntentActions.COOK_START_INTENT);
                    intent.putExtra("id", favourite.getId());
                    br.sendBroadcast(intent);
                }
            });
            builder.show();
        } else {
            Toast.makeText(this,
                    getString(R.string.no_probe_available), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Looks up serviceClass among the running services by class name and reports whether that
     * entry is in the foreground; it returns false if the class is not listed. Here it is used
     * only for a log line.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Saves records and idList as Gson JSON under "Records" and "IDs" in the UserData preferences.
     * apply writes to disk in the background.
     */
    public void storeRecordAndID() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();

        //Store
        String json = gson.toJson(records);

        Log.d("TAG", "json = " + json);
        editor.putString("Records", json);

        json = gson.toJson(idList);

        Log.d("TAG", "json = " + json);
        editor.putString("IDs", json);

        editor.apply();
    }
    /**
     * Saves only records; addRecord calls it after every addition.
     */
    public void storeRecord() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();

        //Store
        String json = gson.toJson(records);

        Log.d("TAG", "json = " + json);
        editor.putString("Records", json);

        editor.apply();
    }

    /**
     * Saves idList, then the name map, which saveMap writes with commit.
     */
    public void storeID() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(idList);

        Log.d("TAG", "json = " + json);
        editor.putString("IDs", json);

        editor.apply();

        saveMap(nameHashMap);
    }

    /**
     * An empty stored string means nothing was saved yet, and the lists keep their current values.
     * Stored JSON replaces both records and the static idList.
     */
    public void loadRecordAndID() {

        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("Records", "");

        if (!json.equals("")) {
            records = gson.fromJson(json, new TypeToken<ArrayList<Record>>() {
            }.getType());

            Log.i("TAG", "Load record length = " + records.size());
        }

        json = sharedPreferences.getString("IDs", "");

        if (!json.equals("")) {
            idList = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());

            Log.i("TAG", "Load id length = " + idList.size());
        }
    }

    /**
     * Restores saved tasks and tells each one how long the app was stopped. "Off" and "On" are
     * millisecond timestamps, and the gap counts only if the last stop is later than the last
     * start. Example: On 1000000, Off 1060000 and now 1120000 give (1120000 - 1060000) / 1000 = 60
     * seconds. Afterwards the stored tasks are cleared and "On" is set to now.
     */
    public void loadTasks() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("Tasks", "");

        long stopTime = sharedPreferences.getLong("Off", 0);
        long startTime = sharedPreferences.getLong("On", 0);
        int interval = 0;
        // If the app was started again without a newer stop, interval stays 0.
        if (stopTime > startTime) {
            interval = (int) ((Calendar.getInstance().getTimeInMillis() - stopTime) / 1000);
        }

        if (!json.equals("")) {
            tasks = gson.fromJson(json, new TypeToken<ArrayList<OnGoingTask>>() {
            }.getType());

            Log.i("TAG", "Load tasks length = " + tasks.size());
        }

        // Runs even when nothing was stored, so tasks already in the static list also get the
        // interval.
        for (OnGoingTask ogt : tasks) {
            ogt.setInterval(interval);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Tasks", "");
        // After this write, a later call sees no stored tasks and measures any gap from this
        // start.
        editor.putLong("On", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    /**
     * Writes the map as one JSON object string under "name_map". commit writes synchronously,
     * unlike the apply used in the other store methods.
     */
    private void saveMap(HashMap<String,String> inputMap){

        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.putString("name_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Reads "name_map", defaulting to an empty JSON object. A parse error, or a value that is not
     * a String, ends the loop and is only printed. The returned map then holds the entries read
     * before that point.
     */
    private HashMap<String,String> loadMap(){
        HashMap<String,String> map = new HashMap<>();
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            try {
                String jsonString = pSharedPref.getString("name_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    map.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked image is passed on only while the record page is current and data came back.
        // The result code is not checked, so a cancelled pick with no data does nothing.
        if (requestCode == PICK_IMAGE) {
            if (pager.getCurrentItem() == recordPageNum) {
                if (data != null) {
                    try {
                        InputStream imageStream = getContentResolver().openInputStream(Objects.requireNonNull(data.getData()));
                        ((RecordWrapperFragment)fragmentAdapter.getItem(recordPageNum)).loadImage(imageStream);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.i("Picture_Err", String.valueOf(e));
                    }
                }
            }
        }
        // The camera wrote to the fixed path that captureImage passed as EXTRA_OUTPUT. The image
        // is therefore read back from that same path, not from data.
        if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (pager.getCurrentItem() == recordPageNum) {
                // Path of the photo taken by the camera
                File storageDir = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                String imagePath = storageDir.getPath() + File.separator +"IMG_"+imageName+".jpg";
                ((RecordWrapperFragment)fragmentAdapter.getItem(recordPageNum)).loadImage(imagePath);
            }
        }
        if (requestCode == REQUEST_CODE) {
            Log.i("MainAct", "onActivityResult");
        }
        // Imports records from a picked text file that holds a JSON array of RecordCodable. Lines
        // are joined again with '\n'. Each item becomes a Record passed through addRecord, so for
        // every item the list is sorted, stored and the record page told to reload. Any exception
        // while opening, reading or parsing shows the failure dialog, and records added before the
        // failure stay.
        if (requestCode == PICK_TEXT) {
            if (data != null) {
                // Read the stream
                try {
                    InputStream textStream = getContentResolver().openInputStream(Objects.requireNonNull(data.getData()));
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(textStream));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append('\n');
                    }
                    reader.close();

                    String json = out.toString();
                    Log.i("PICK_TEXT", json);
                    Gson gson = new Gson();
                    // An empty file adds nothing but still shows the success dialog.
                    if (!json.equals("")) {
                        ArrayList<RecordCodable> recordCodables = gson.fromJson(json, new TypeToken<ArrayList<RecordCodable>>() {
                        }.getType());

                        Log.i("TAG", "Load record length = " + recordCodables.size());

                        for (RecordCodable r : recordCodables) {
                            Record rc = new Record(r);
                            addRecord(rc);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);
                    builder.setTitle(getString(R.string.export_success_title));

                    builder.setMessage(getString(R.string.import_success_content));

                    builder.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);
                    builder.setTitle(getString(R.string.export_fail_title));

                    builder.setMessage(getString(R.string.import_fail_content));

                    builder.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                }
            }
        }
    }

    /**
     * Handles every permission result regardless of the request code, including the camera request
     * from captureImage. Example on Android 11: when fine location is first granted, the
     * background dialog appears; later results, with the dialog already shown, only refresh the
     * permission card. A bound service then restarts scanning with the current location state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !backgroundLocationShown
                && ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showBackgroundLocationDialog(MainActivity.this);
        } else if (backgroundLocationShown) {
            handlePermissionMissing();
        }
        if (ecpInBLEService != null) {
            ecpInBLEService.mScannerViewModel.getScannerState().setLocationEnabled(Utils.isLocationEnabled(MainActivity.this));
            Log.e("Mainact", "PErmission request");
            ecpInBLEService.stopScan();
            ecpInBLEService.startScan();
        }
    }
    /**
     * If camera permission is missing, it only requests camera and write storage with code 0 and
     * starts nothing; a later call opens the camera. Otherwise the camera writes to the fixed
     * image file through a FileProvider uri, whose authority must match the provider declared for
     * the app. The result returns as CAPTURE_IMAGE_REQUEST.
     */
    public void captureImage() {
        File imageFile = null;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = new File(storageDir.getPath() + File.separator +"IMG_"+imageName+".jpg");

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0
            );
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app can take a picture, and then
            // nothing happens.
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    Log.i("Jordan", imageFile.getAbsolutePath());
                    Uri imageUri = FileProvider.getUriForFile(MainActivity.this, "com.brabetia.maverick.fileprovider", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
                } catch (Exception e) {
                    Log.i("ERROR IMG", Objects.requireNonNull(e.getMessage()));
                }
            }
        }
    }
    /**
     * The chosen file comes back under PICK_TEXT and is imported in onActivityResult.
     */
    public void pickText() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        startActivityForResult(intent, PICK_TEXT);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a new MediaStore image entry, then shares
     * that entry's uri through a chooser. A write failure is printed, and the share is still sent
     * with the uri.
     */
    public void shareImage(Bitmap bm) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outstream = getContentResolver().openOutputStream(uri);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();
        } catch (Exception e) {
            System.err.println(e.toString());
        }

        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share Image"));
    }

    /**
     * Only shows the restart-scanning message; it does not restart anything itself.
     */
    public void showRestart(){
        Toast.makeText(this,
                getText(R.string.restart_scanning),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Adds one record, orders the list, trims it to recordLimit, saves it, and tells the record
     * page to reload.
     */
    public void addRecord(Record record) {
        records.add(record);
        // Newest first, then favourites on top
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(final Record lhs, Record rhs) {
                // Records started later sort first; records with equal start dates compare as
                // equal and keep their order.
                if (lhs.startDate.equals(rhs.startDate)) return 0;
                else {
                    return lhs.startDate.after(rhs.startDate) ? -1 : 1;
                }
            }
        });
        // Collections.sort is stable, so this second pass moves favourites to the front and keeps
        // the newest-first order inside each group.
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(final Record lhs, Record rhs) {
                return Boolean.compare(rhs.isFavourite(), lhs.isFavourite());
            }
        });
        if (records.size() > recordLimit) {
            for(int i = 1; i <= records.size()-recordLimit; i++) {
                records.remove(records.size() - i);
            }
        }
        storeRecord();
        Intent reloadIntent = new Intent(IntentActions.RELOAD_RECORD_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reloadIntent);
    }

    /**
     * Closes the probe settings view through the probe wrapper's onTabClick, the same call
     * onBackPressed makes.
     */
    public void closeProbeSetting() {
        ((ProbeWrapperFragment)fragmentAdapter.getItem(probePageNum)).onTabClick();
    }

    /**
     * False until pager exists, and false on any page other than the probe page.
     */
    public boolean isProbeSettingShowing() {
        return pager != null && pager.getCurrentItem() == probePageNum && ((ProbeWrapperFragment)fragmentAdapter.getItem(probePageNum)).isProbeSetting;
    }

    /**
     * Shows the background location explanation if the "show_location_acknowledge2" setting is
     * true, which is the default. Unchecking the box stores false, so later instances skip the
     * dialog. OK requests background location on Android 10 and later under REQUEST_CODE, and the
     * answer reaches onRequestPermissionsResult. BadTokenException is ignored, so a dialog raised
     * after the window is gone does not crash.
     */
    private void showBackgroundLocationDialog(Activity mActivity) {
        backgroundLocationShown = true;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "UserInfo", MODE_PRIVATE);
        if ((mActivity != null) &&
                sharedPrefs.getBoolean("show_location_acknowledge2", true)) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(MainActivity.this, R.style.CustomDialogTheme);

            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The flag is already set, so a missing inflater means this instance never shows the
            // dialog.
            if (inflater == null) {
                return;
            }
            View view = inflater.inflate(R.layout.dialog_location_acknowledge, null);

            builder.setView(view);

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            CheckBox checkBox = view.findViewById(R.id.alertLocationAckDialogBox);
            // The box starts checked to match the stored default of true.
            checkBox.setChecked(true);

            checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences sharedPrefs = getSharedPreferences(
                                    "UserInfo", MODE_PRIVATE);
                            sharedPrefs.edit().putBoolean(
                                    "show_location_acknowledge2", isChecked).apply();
                        }
                    });

            Button okButton = view.findViewById(R.id.alertLocationAckDialogOkButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        List<String> stringList = new ArrayList<>();
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            stringList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        }
                        if(stringList.size() != 0){
                            String permissionList [] = new String[stringList.size()];
                            for(int i = 0; i < stringList.size(); i++) {
                                permissionList[i] = stringList.get(i);
                            }
                            // Request all permissions
                            ActivityCompat.requestPermissions(mActivity, permissionList, REQUEST_CODE);
                        }
                    dialog.dismiss();
                }
            });

            try {
                dialog.show();
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }

    /**
     * Broadcasts that the Wi-Fi client changed, then starts scanning on the connect page. It needs
     * fragmentAdapter, which exists only after the service has bound.
     */
    public void startClient() {
        Intent clientIntent = new Intent(IntentActions.WIFI_CLIENT_CHANGED_INTENT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(clientIntent);
        ((IPConnectFragment) fragmentAdapter.getItem(connectPageNum)).startScanning();
    }
    /**
     * Receives the ECPInBLEService binder and keeps the service in ecpInBLEService. On the first
     * connection it finds navView and pager, sets the background colors from Utils.isDark and
     * builds the pager. It then shows the spinner for up to 5 seconds and gives the service's
     * alert manager this activity.
     */
    class MainActivityServiceConnection implements ServiceConnection {

        MainActivity activity;

        MainActivityServiceConnection(MainActivity act){
            activity = act;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("Main", "onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ECPInBLEService.LocalBinder binder = (ECPInBLEService.LocalBinder) service;
            ecpInBLEService = binder.getService();
            // Only null on the first connection; later reconnections reuse the views already
            // found.
            if(navView == null) {
                navView = findViewById(R.id.nav_view);
                navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            }
            if(pager == null) {
                pager = findViewById(R.id.mainViewPager);
                ConstraintLayout layout = findViewById(R.id.container);
                if(Utils.isDark()){
                    layout.setBackgroundColor(getColor(R.color.black));
                    navView.setBackgroundColor(getColor(R.color.darkGrey));
                }
                else{
                    layout.setBackgroundColor(getColor(R.color.white));
                    navView.setBackgroundColor(getColor(R.color.lightGrey));
                }
                setUpViewPager(pager);
            }
            // spinning mirrors the spinner state: true now, false when the delayed Runnable runs
            // 5000 ms later.
            Intent gifIntent = new Intent(IntentActions.GIF_INTENT);
            spinning = true;
            gifIntent.putExtra("start", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(gifIntent);

            final Runnable r = () -> {
                Intent i = new Intent(IntentActions.GIF_INTENT);
                i.putExtra("start", false);
                spinning = false;
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            };

            Handler handler = new Handler();
            handler.postDelayed(r, 5000);
            // The alert manager is given the activity only when it exists.
            if (ecpInBLEService.alertManager != null) {
                ecpInBLEService.alertManager.setActivity(activity);
            }
            Log.i("Foreground", String.valueOf(isServiceRunningInForeground(getBaseContext(),ECPInBLEService.class)));
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost, not on unbind. ecpInBLEService keeps its
            // old reference, and only mBound changes.
            mBound = false;
        }
    };

    /**
     * Runs on the Timer's own thread, not the main thread. Each run checks the "Screen Lock"
     * setting first, then whether any device has a cooking state that is neither null nor 0; if
     * either check fails, nothing happens. It then posts a reminder if "push notice" is set and
     * plays an alarm if "audio" is set. All three settings default to true.
     */
    public class screenTimerTask extends TimerTask {

        private Context context;
        screenTimerTask(Context c) {
            context = c;
        }

        void screenNotice() {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "UserInfo", Context.MODE_PRIVATE);
            if (!sharedPrefs.getBoolean("Screen Lock", true))
                return;

            boolean isPhoneStillNeeded = false;
            // The loop reads ecpInBLEService directly, so it needs the service to still be bound
            // when the timer fires.
            for (DiscoveredBluetoothDevice d : ecpInBLEService.mScannerViewModel.getScannerState().getDevices()) {
                if (d.getmCookingState().getValue() != null && d.getmCookingState().getValue() != 0) {
                    isPhoneStillNeeded = true;
                    break;
                }
            }
            if (!isPhoneStillNeeded)
                return;

            if (sharedPrefs.getBoolean("push notice", true)) {
                CharSequence name = getString(R.string.phone_status);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is created again before notifying, so the reminder has its
                    // channel even if it was deleted. Creating an existing channel changes nothing
                    // the user set.
                    NotificationChannel channel = new NotificationChannel("phone_status", name, importance);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "phone_status")
                                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentTitle(getString(R.string.background_reminder))
                                .setContentText(getString(R.string.background_reminder_content));

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

                // The fixed id makes each reminder replace the previous one instead of stacking.
                notificationManagerCompat.notify(Utils.screenLockID, mBuilder.build());
            }

            // The audio alarm is checked separately from the notification, so either one can be on
            // without the other.
            if (sharedPrefs.getBoolean("audio", true)) {
                Utils.playAudioAlarm(context);
            }
        }

        @Override
        public void run() {
            screenNotice();
        }
    }

    /**
     * Opens this app's store listing, built from the package name, with ACTION_VIEW.
     */
    class UpdateAppListener implements DialogInterface.OnClickListener {
        MainActivity activity;
        UpdateAppListener(MainActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(myIntent);
        }
    }
    /**
     * Does nothing itself; AlertDialog closes after any button click.
     */
    class OkListener implements DialogInterface.OnClickListener {
        MainActivity activity;
        OkListener(MainActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }
}
