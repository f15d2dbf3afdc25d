/*
 * A foreground Android service that owns the BLE scanner view model and turns its callbacks for
 * probes and repeaters into local broadcasts, AlertManager calls and messages for an optional
 * Wi-Fi server. onCreate builds the scanner model, registers local broadcast receivers and starts
 * scanning. onStartCommand puts the service in the foreground, applies the language and starts a
 * periodic backup timer. Probe and repeater updates arrive through onItemAdd/onItemChange and
 * onRepeaterAdd/onRepeaterChange, which forward data through sendProbe/sendRepeater when a server
 * exists. storeTasks saves each device's ongoing task to shared preferences under the backupLock
 * flag, and is called from the timer, the cook start/end receivers and onDestroy.
 */
package com.brabetia.maverick.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.Manager.AlertManager;
import com.brabetia.maverick.R;
import com.brabetia.maverick.ServerClient.Client;
import com.brabetia.maverick.ServerClient.ProbeMessage;
import com.brabetia.maverick.ServerClient.RepeaterMessage;
import com.brabetia.maverick.ServerClient.Server;
import com.brabetia.maverick.helpers.LanguageHelper;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.OnGoingTask;
import com.brabetia.maverick.objects.Repeater;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;
import com.brabetia.maverick.viewmodels.ScannerLiveData;
import com.brabetia.maverick.viewmodels.ScannerViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ECPInBLEService extends Service {


    private static final String TAG = ECPInBLEService.class.getSimpleName();
    private static ECPInBLEService instance;

    private final IBinder binder = new LocalBinder();
    /**
     * ScanStateUpdated acts on a state change only while this is true, and clears it after
     * handling one update.
     */
    protected boolean mJustPressedToScan = false;
    /**
     * Records whether a requested scan has been seen running; stopScan resets it so the next
     * requested start is treated as a fresh start.
     */
    protected boolean mScanningStartedAlready = false;
    /**
     * Created in onCreate and set to null in onDestroy, which is why the repeater listeners and
     * storeTasks check it for null.
     */
    public ScannerViewModel mScannerViewModel = null;
    private Server server;
    public static String FILTER_BY_NAME_PREFIX = "ST";

    public AlertManager alertManager;
    /**
     * Passed unchanged as the second argument of the view model's startScan.
     */
    public boolean on;
    private TimerTask backupTask;
    private Timer backupTimer;
    private Client client;
    private NotificationManager mNotificationManager;
    private Notification notification;


    private int notificationID = 1337;

    /**
     * True while storeTasks is building and writing a backup; volatile so the timer thread and the
     * main thread see each other's writes.
     */
    private volatile boolean backupLock = false;

    /**
     * Polls backupLock for at most 2000 ms on the receiving thread. If a running backup finishes
     * in time, e.g. after 500 ms, the tasks are stored again with the new cook state; if not, the
     * lock is forcibly cleared and this event stores nothing.
     */
    private BroadcastReceiver startCookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Date d = new Date();
            while(backupLock){
                Date dn = new Date();
                if(dn.getTime() - d.getTime() > 2000){
                    backupLock = false;
                    return;
                }
            }
            storeTasks();
        }
    };

    /**
     * Same wait-then-store sequence as startCookReceiver, run for the cook-end broadcast.
     */
    private BroadcastReceiver endCookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Date d = new Date();
            while(backupLock){
                Date dn = new Date();
                if(dn.getTime() - d.getTime() > 2000){
                    backupLock = false;
                    return;
                }
            }
            storeTasks();

        }
    };


    /**
     * Runs on every start request and rebuilds the notification, backup timer and AlertManager
     * each time. START_STICKY asks the system to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "Received Start Foreground Intent");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Log.i("Service Language", String.valueOf(MainActivity.language));

        // Applies the language stored in MainActivity to this service's own resources, which keep
        // a separate configuration from the activity.
        LanguageHelper.changeLocale(this.getResources() ,MainActivity.language);

        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id given to the builder below, or on API 26+ the
            // notification has no channel and is not shown.
            final NotificationChannel mChannel = new NotificationChannel("ecpin_forground_service", "Foreground Service", NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
        }

        notification = new NotificationCompat.Builder(this, "ecpin_forground_service")
                .setSmallIcon(R.mipmap.ic_stakepro_launcher)
                .setContentTitle("STAKE")
                .setContentText("Running in background")
                .setContentIntent(pendingIntent).build();


        // Promotes the service to the foreground with a persistent notification so it keeps
        // running while the app is in the background.
        startForeground(Utils.serviceNoticeID, notification);

        // A repeated start command replaces the backup timer rather than adding another.
        if (backupTimer != null)
            backupTimer.cancel();
        backupTimer = new Timer();
        backupTask = new TimerTask() {
            @Override
            public void run() {
                storeTasks();
            }
        };

        // First backup after 1000 ms, then every 180000 ms (3 minutes), on the Timer's own thread
        // rather than the main thread.
        backupTimer.schedule(backupTask, 1000, 180000);

        // The observers added in onItemAdd read this field each time they fire, so a later start
        // command swaps the manager they report to.
        alertManager = new AlertManager(this);


        return START_STICKY;
    }

    /**
     * Runs once per service instance, before onStartCommand. The view model is created first
     * because the startScan call at the end reads its state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("STAKEBLEService", "onCreate");
        mScannerViewModel = new ScannerViewModel(getApplication(), this);
        // observeForever is used because the service is not given as a lifecycle owner here, so
        // updates arrive for as long as the observer stays registered.
        mScannerViewModel.getScannerState().observeForever(this::ScanStateUpdated);

        IntentFilter languageIntent = new IntentFilter(IntentActions.LANGUAGE_CHANGED_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(languageChangeReceiver, languageIntent);

        IntentFilter cookStartIntent = new IntentFilter(IntentActions.COOK_START_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(startCookReceiver, cookStartIntent);

        IntentFilter cookEndIntent = new IntentFilter(IntentActions.COOK_END_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(endCookReceiver, cookEndIntent);

        IntentFilter restartScanIntent = new IntentFilter(IntentActions.RESTART_SCANNING_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(restartScanReceiver, restartScanIntent);


        startScan();
    }


    /**
     * Every bind returns the same LocalBinder, which hands out this instance directly; it works
     * only for clients in the same process.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("STAKEBLEService", "onBind");
        return binder;
    }


    /**
     * Three cases. With the flag clear, only a log line is written. With the flag set and no scan
     * recorded, the flag is cleared, a start is attempted, and the scan is recorded only if this
     * state already reports scanning. With the flag set and a scan recorded, the flag is cleared
     * and the record reset once the state reports not scanning. Example: flag true, started false,
     * isScanning false, so a start is tried and started stays false.
     */
    public void ScanStateUpdated(ScannerLiveData state) {
        // If start/stop was just pressed and scanning is indeed started/stopped as
        // a result, do the actual requested action.
        if (!mJustPressedToScan) {
            Log.i("ScanUpdate", "!mJustPressedToScan");
        } else if (!mScanningStartedAlready) {
            mJustPressedToScan = false;
            startScan(state);

            if (state.isScanning()) {
                mScanningStartedAlready = true;

            }


        } else {
            mJustPressedToScan = false;
            if (!state.isScanning()) {
                mScanningStartedAlready = false;
            }


        }


    }

    /**
     * Starts nothing unless location permission is granted, Bluetooth LE is enabled and the state
     * is not already scanning; when a check fails it returns quietly with no error reported.
     */
    private void startScan(ScannerLiveData state) {

        if (Utils.isLocationPermissionsGranted(this) &&
                Utils.isBleEnabled()) {

            Log.i("STAKEBLEService", "isLocationPermissionsGranted");
            Log.i("STAKEBLEService", "isBluetoothEnabled");

            if (!state.isScanning()) {
                Log.i("STAKEBLEService", "startScan with state");

                mScannerViewModel.startScan(this, on);

            }

        }


    }

    /**
     * Uses the view model's current state, so a call while a scan is running does nothing.
     */
    public void startScan() {

        Log.i("STAKEBLEService", "startScan");

        startScan(mScannerViewModel.getScannerState());
    }

    public void stopScan() {
        mScanningStartedAlready = false;

        mScannerViewModel.stopScan();
    }

    /**
     * A missing "lang" extra falls back to 0 before the locale is applied.
     */
    BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int lang = intent.getIntExtra("lang", 0);

            Log.i("Service Language", String.valueOf(lang));

            LanguageHelper.changeLocale(getResources(), lang);
        }
    };

    /**
     * Exceptions from restartOnce are printed and swallowed so a failed restart does not propagate
     * out of broadcast delivery.
     */
    BroadcastReceiver restartScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{

                mScannerViewModel.restartOnce();



            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the first report of a probe. It broadcasts a reload keyed by the probe id and
     * attaches LiveData observers that forward connection, signal, overheat, cook notices, cooking
     * state and battery changes to alertManager. It then marks the device registered, sets its
     * Wi-Fi flag, forwards it to the server and validates it. The observers use observeForever, so
     * a second call for the same device would attach a second set; registered() makes onItemChange
     * send later updates to its own path instead.
     */
    public void onItemAdd(DiscoveredBluetoothDevice r, int index ){



        Log.i("STAKEBLEService", "onItemAdd");

        Intent localIntent = new Intent(IntentActions.RELOAD_PROBE_INTENT);
        localIntent.putExtra("id", r.getId());

        LocalBroadcastManager.getInstance(ECPInBLEService.this).sendBroadcast(localIntent);

        getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        r.getConnectionState().observeForever( new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                alertManager.onTimeOut(r, aBoolean);
            }
        });

        r.getSignalGood().observeForever( new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                alertManager.onWeakSignal(r, aBoolean);
            }
        });

        r.getOverHeat().observeForever( new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                alertManager.onOverHeat(r, aBoolean);
            }
        });

        // The list holds indices into getNoticeList. Example: [0, 2] raises cook alerts for
        // notices 0 and 2, then the emptied list is posted back so the same notices are not
        // alerted again; the callback for that empty post returns at the isEmpty check.
        r.getNotificationIndex().observeForever(notifications -> {

            if(notifications == null) return;
            if(notifications.isEmpty()) return;

            for(int noticeIndex : notifications){

                alertManager.onCookAlert(r.getNoticeList().get(noticeIndex), r);


            }

            notifications.clear();
            r.getNotificationIndex().postValue(notifications);

        });

        r.getmCookingState().observeForever(new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {

                alertManager.onCookStatusChange(r);

            }
        });

        r.getLowBattery().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                alertManager.onLowBattery(r, aBoolean);

            }
        });

        // Marked before the send steps; from here on onItemChange takes its send path for this
        // device.
        r.registered();


        try {
            // True when this device hosts a server that reports created, or when the Wi-Fi client
            // is connected or scanning.
            r.setWifi(wifiServerCreated() || wifiClientWorking());


        } catch (Exception e) {
            Log.e("Send", String.valueOf(e));

        }


        try {

            Log.i("ECPInConnect", "sendProbe");
            sendProbe(r);

        } catch (Exception e) {
            Log.e("Send", String.valueOf(e));
        }


        // Resets the invalid flag, which onItemChange checks to decide whether a reload broadcast
        // is due.
        r.validate();

    }

    /**
     * Forwards the repeater to the server, broadcasts both a reload and an add intent keyed by the
     * repeater name, and raises a connected alert. The isListenerNull check keeps repeated calls
     * from installing a second connection listener.
     */
    public void onRepeaterAdd(@NonNull final Repeater r) {


        Log.i("ECPInBLEService", "onRepeaterAdd");

        try {
            sendRepeater(r);

        } catch (Exception e) {
            Log.e("Send", String.valueOf(e));
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ECPInBLEService.this);

        Intent localIntent = new Intent(IntentActions.RELOAD_REPEATER_INTENT);
        localIntent.putExtra("id", r.getName());

        localBroadcastManager.sendBroadcast(localIntent);

        Intent localIntent2 = new Intent(IntentActions.ADD_REPEATER_INTENT);
        localIntent2.putExtra("id", r.getName());

        localBroadcastManager.sendBroadcast(localIntent2);



        alertManager.onRepeaterConnected(r);


        if (r.isListenerNull()) {


            r.setConnectionListener(new Repeater.ConnectionListener() {

                @Override
                public void onConnectionChanged() {

                    // The listener can fire after onDestroy has set the model to null, so it stops
                    // here in that case.
                    if (mScannerViewModel == null) return;

                    if (mScannerViewModel.getScannerState() != null) {
                        Log.i("RepeaterList", String.valueOf(mScannerViewModel.getScannerState().getRepeaters().indexOf(r)));

                        // Removes by equality; when the repeater is absent nothing changes and the
                        // log above shows -1.
                        mScannerViewModel.getScannerState().getRepeaters().remove(r);


                    }

                    Log.i("ECRange", "RELOAD_REPEATER");

                    Intent localIntent2 = new Intent(IntentActions.RELOAD_REPEATER_INTENT);
                    localIntent2.putExtra("id", r.getName());

                    localBroadcastManager.sendBroadcast(localIntent2);


                    alertManager.onRepeaterTimeOut(r);


                }


                @Override
                public void onLowBattery() {

                    // Posted to the main looper so the alert runs on the main thread whichever
                    // thread calls the listener.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            alertManager.onRepeaterLowBattery(r, r.isLowBattery());

                        }
                    });


                }

            });


        }

    }


    /**
     * A device not yet registered goes through the full onItemAdd setup instead. Otherwise each
     * update is forwarded to the server, and a reload is broadcast only when the device reports
     * invalid. validate then resets that state, so a single invalidation produces one broadcast
     * rather than one per packet.
     */
    public void onItemChange(DiscoveredBluetoothDevice r, int index) {


        Log.i("ECPInBLEService", "onItemChange");

        if (!r.isRegistered()) {
            onItemAdd(r, index);
            return;
        }


        try {

            Log.i("ECPInConnect", "sendProbe");
            sendProbe(r);

        } catch (Exception e) {
            Log.e("Send", String.valueOf(e));
        }
        if (r.invalid()) {
            Intent localIntent = new Intent(IntentActions.RELOAD_PROBE_INTENT);
            localIntent.putExtra("id", r.getId());


            LocalBroadcastManager.getInstance(ECPInBLEService.this).sendBroadcast(localIntent);
        }

        r.validate();


    }


    /**
     * Same as onRepeaterAdd except that no add intent is sent. The connected alert is raised on
     * every change, and the reload broadcast and validate happen only when the repeater reports
     * invalid.
     */
    public void onRepeaterChange(@NonNull Repeater r) {


        try {
            Log.i("Service", "onRepeaterChange");

            sendRepeater(r);

        } catch (Exception e) {
            Log.e("Send", String.valueOf(e));
        }


        alertManager.onRepeaterConnected(r);


        if (r.isListenerNull()) {

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ECPInBLEService.this);


            r.setConnectionListener(new Repeater.ConnectionListener() {

                @Override
                public void onConnectionChanged() {

                    if (mScannerViewModel == null) return;

                    if (mScannerViewModel.getScannerState() != null) {
                        Log.i("RepeaterList", String.valueOf(mScannerViewModel.getScannerState().getRepeaters().indexOf(r)));

                        mScannerViewModel.getScannerState().getRepeaters().remove(r);


                    }

                    Log.i("ECRange", "RELOAD_REPEATER");

                    Intent localIntent2 = new Intent(IntentActions.RELOAD_REPEATER_INTENT);
                    localIntent2.putExtra("id", r.getName());

                    localBroadcastManager.sendBroadcast(localIntent2);


                    alertManager.onRepeaterTimeOut(r);


                }


                @Override
                public void onLowBattery() {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            alertManager.onRepeaterLowBattery(r, r.isLowBattery());

                        }
                    });


                }

            });


        }
        if (r.invalid()) {
            Intent localIntent2 = new Intent(IntentActions.RELOAD_REPEATER_INTENT);
            localIntent2.putExtra("id", r.getName());

            LocalBroadcastManager.getInstance(ECPInBLEService.this).sendBroadcast(localIntent2);


            r.validate();
        }

    }


    public class LocalBinder extends Binder {
        public ECPInBLEService getService() {
            return ECPInBLEService.this;
        }
    }

    /**
     * The Boolean is unboxed only after the null checks; with no server, or before any created
     * value is posted, the result is false.
     */
    public boolean wifiServerCreated() {

        return server != null && server.getCreated().getValue() != null && server.getCreated().getValue();
    }

    /**
     * Counts SCANNING as working as well as CONNECTED, unlike wifiClientConnected; a client with
     * no posted state yields false.
     */
    public boolean wifiClientWorking() {

        if (client == null) return false;
        if (client.getConnected().getValue() == null) return false;
        return (client.getConnected().getValue().equals(Client.CONNECTED)
                || client.getConnected().getValue().equals(Client.SCANNING));

    }

    public boolean wifiClientConnected() {

        if (client == null) return false;
        if (client.getConnected().getValue() == null) return false;
        return (client.getConnected().getValue().equals(Client.CONNECTED));

    }

    /**
     * Announces a client change, then replaces the client field with a new Client. The connect
     * handler broadcasts directly, while the disconnect handler first marks the client
     * disconnected and then broadcasts from the main thread.
     */
    public void createWifiClient() {

        Intent wifiChangedIntent = new Intent(IntentActions.WIFI_CLIENT_CHANGED_INTENT);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).
                sendBroadcast(wifiChangedIntent);


        // Captured because inside the anonymous handlers "this" refers to the handler object, not
        // the service.
        ECPInBLEService context = this;

        client = new Client(this,
                new Client.DisconnectHandler() {
                    @Override
                    public void onDisconnected() {
                        if (client != null)
                            client.setDisconnected();
                        Log.i("Client", "onDisconnected");
                        Intent wifiChangedIntent = new Intent(IntentActions.WIFI_CLIENT_CHANGED_INTENT);

                        // This runs on the client's socket thread. Sent from the main thread after
                        // the state posted above, the broadcast is never delivered in a batch of
                        // local broadcasts queued before it, while the client still reads connected.
                        new Handler(Looper.getMainLooper()).post(() ->
                                LocalBroadcastManager.getInstance(context.getApplicationContext()).
                                        sendBroadcast(wifiChangedIntent));
                    }
                },
                new Client.ConnectHandler() {
                    @Override
                    public void onConnected() {

                        {
                            Log.i("Client", "onConnected");
                            Intent wifiChangedIntent = new Intent(IntentActions.WIFI_CLIENT_CHANGED_INTENT);

                            LocalBroadcastManager.getInstance(context.getApplicationContext()).
                                    sendBroadcast(wifiChangedIntent);

                        }


                    }
                }


        );

    }


    /**
     * Builds a ProbeMessage from the probe's current values and sends it only when a Wi-Fi server
     * exists; with no server the call does nothing. Both the add and change paths call it, so
     * every update reaches the server's clients.
     */
    public void sendProbe(@NonNull DiscoveredBluetoothDevice r) {
        String id = r.getId();
        int temperature = r.getCurrent(false);
        int battery = r.getBattery();
        Date last = r.getThisPacket();
        boolean repeater = r.isRepeater();
        String repeaterAd = r.getRepeaterAdress();

        ProbeMessage pm = new ProbeMessage(id, temperature, battery, last, repeater, repeaterAd);

        if (server != null)
            server.send(pm);


    }

    /**
     * Wraps the whole repeater in a RepeaterMessage; like sendProbe, does nothing when no server
     * exists.
     */
    public void sendRepeater(Repeater r) {

        Log.i("Server", "sendRepeater");

        RepeaterMessage rm = new RepeaterMessage(r);

        if (server != null)
            server.send(rm);

    }

    /**
     * Tears down in order: save tasks, stop every device's cook without saving and every repeater,
     * clear both lists, close the Wi-Fi client and server, stop scanning, unregister receivers,
     * remove the notification, then end the process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("Service", "onDestroy");
        Log.i(TAG, "Received Stop Foreground Intent");

        // Must run before the device list is cleared below, or an empty task list would be saved;
        // if a backup already holds backupLock, this call returns without saving.
        storeTasks();

        if (mScannerViewModel != null && mScannerViewModel.getScannerState() != null) {

            for (DiscoveredBluetoothDevice device : mScannerViewModel.getScannerState().getDevices()) {

                device.stopCookingWithoutSave();



            }

            mScannerViewModel.getScannerState().getDevices().clear();

            for (Repeater repeater : mScannerViewModel.getScannerState().getRepeaters()) {

                repeater.stop();



            }

            mScannerViewModel.getScannerState().getRepeaters().clear();


        }

        if (client != null)
            client.endConnection();

        if (server != null)
            server.destroyServer();

        if (mScannerViewModel != null) {

            mScannerViewModel.stopScan();
            mScannerViewModel.clearModel();


        }


        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startCookReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endCookReceiver);

        stopForeground(true);

        mScannerViewModel = null;
        client = null;
        server = null;

        stopSelf();

        // Ends the whole app process, so static state such as MainActivity fields is lost and
        // nothing after this runs.
        System.exit(0);


    }

    /**
     * setValue on LiveData must be called on the main thread, so this method has the same
     * requirement.
     */
    public void stopWifiClientSCanning() {
        if (client != null) {
            client.stopScanning();
            client.getConnected().setValue(Client.DISCONNECTED);
        }
    }

    /**
     * Replaces any previous server reference. The observer broadcasts a server-change intent on
     * each created-state change, including the current value at registration if one is already
     * set.
     */
    public void createWifiServer() {

        server = new Server(this);


        final ECPInBLEService context = this;

        server.getCreated().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {


                Intent wifiChangedIntent = new Intent(IntentActions.WIFI_SERVER_CHANGED_INTENT);

                LocalBroadcastManager.getInstance(context).
                        sendBroadcast(wifiChangedIntent);

            }
        });

    }

    /**
     * Returns DISCONNECTED when there is no client, but can return null when a client exists and
     * has not yet posted a state.
     */
    public Integer getWifiClientState() {
        if (client == null)
            return Client.DISCONNECTED;

        return client.getConnected().getValue();
    }

    /**
     * The field is nulled in every case, so wifiServerCreated and sendProbe treat the service as
     * having no server afterwards.
     */
    public void destroyServer() {
        if(server != null)
            server.destroyServer();
        server = null;
    }

    public void disconnectWifiClient() {
        if (client != null)
            client.endConnection();
    }

    public boolean wifiClientScanning() {
        if (client == null) return false;
        if (client.getConnected().getValue() == null) return false;
        return (client.getConnected().getValue().equals(Client.SCANNING));



    }

    /**
     * A connected client has its connection ended, a scanning client stops scanning, and in other
     * states the client is only dropped; the reference is cleared in every case.
     */
    public void destroyWifiClient() {

        if (wifiClientConnected()) {

            disconnectWifiClient();
        } else if (wifiClientScanning()) {

            stopWifiClientSCanning();


        }


        client = null;
    }

    public void wifiClientRestartScanning() {
        if (client != null) {
            client.startScanning();
        }
    }

    public boolean isWifiClientNull() {
        return client == null;
    }

    public boolean isWifiServerNull() {
        return server == null;
    }


    /**
     * Runs when the user removes the app's task. stopSelf leads to onDestroy, which saves tasks
     * and ends the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");


        super.onTaskRemoved(rootIntent);

        stopSelf();

    }


    /**
     * A quick unsynchronized check skips the work cheaply; the check repeated inside the monitor
     * makes sure only one thread sets the lock. Tasks from every device are collected, with null
     * results skipped, and written as JSON under "Tasks" together with the current time under
     * "Off". Example: with two devices, one returning a task and one returning null, "Tasks" holds
     * a one-element JSON array.
     */
    public void storeTasks(){

        if(backupLock) return;
        if(mScannerViewModel == null) return;
        if(mScannerViewModel.getScannerState() == null) return;

        // The timer thread and the main thread may both get here, so the lock is taken atomically.
        synchronized (this) {
            if(backupLock) return;
            backupLock = true;
        }
        SharedPreferences sp = getSharedPreferences("UserData", MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();

        Gson gson = new Gson();
        ArrayList<OnGoingTask> tasks = new ArrayList<>();

        // A copy is iterated, taken under the list's lock, since the scan threads add to the list.
        for(DiscoveredBluetoothDevice device : new ArrayList<>(mScannerViewModel.getScannerState().getDevices())){

            try {

                OnGoingTask task = device.generateTasks();

                if(task != null)
                    tasks.add(task);
            } catch (ConcurrentModificationException e){
                // On concurrent modification the lock is released and nothing is written, so the
                // previously saved tasks remain.
                backupLock = false;
                return;
            }

        }

        String json = gson.toJson(tasks);
        Log.d("TAG", "json = " + json);
        sharedPreferencesEditor.putString("Tasks", json);
        sharedPreferencesEditor.putLong("Off", Calendar.getInstance().getTimeInMillis());
        // commit writes synchronously before returning, which matters when onDestroy calls this
        // just before the process exits.
        sharedPreferencesEditor.commit();
        backupLock = false;


    }


    /**
     * Reports 0 when there is no server, otherwise the server's own count.
     */
    public int getClientNumber(){
        if(server == null) return 0;
        return server.getClientCount();
    }

}
