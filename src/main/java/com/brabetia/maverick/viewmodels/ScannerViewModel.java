/*
 * Runs a Bluetooth LE scan for devices advertising either of two service UUIDs and feeds each
 * result whose name matches a prefix into ScannerLiveData. An observer on that live data forwards
 * each added or updated device or repeater index to the ECPInBLEService. A Timer restarts the scan
 * every timeout minutes, starting at once, and the restart is posted to the main looper. Broadcast
 * receivers keep the Bluetooth and location flags current and stop the scan when Bluetooth goes
 * off. The constructor registers the receivers and starts the timer, so onCleared or clearModel
 * must run to undo both.
 */
package com.brabetia.maverick.viewmodels;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import com.brabetia.maverick.Application.ECPinApplication;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.profiles.DeviceManager;
import com.brabetia.maverick.profiles.DeviceManagerCallbacks;
import com.brabetia.maverick.ultils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ScannerViewModel extends AndroidViewModel implements DeviceManagerCallbacks {
	@NonNull
	private final ScannerLiveData mScannerLiveData;
	/**
	 * Created by periodicRefreshScan; onScanResult cancels and nulls it when restarted is true.
	 */
	private Timer timer;
    /**
     * In minutes: the value 5 gives a timer period of 5*60*1000 = 300000 ms.
     */
    private int timeout = 5;
    private boolean restarted = false;
    /**
     * Stored by startScan and passed back in on every restart, so restarts reuse the last caller's
     * value.
     */
    private boolean on;
    /**
     * When non-null, stopScan and onScanFailed remove it from mUiThreadHandler and then clear both
     * fields together.
     */
    private Runnable mScanningTimeoutHandle = null;
    private Handler mUiThreadHandler=null;
    /**
     * Receives the forwarded list changes, and serves as the Context for the location check in
     * startScan and for the toasts.
     */
    private ECPInBLEService scanService;
    public ScannerViewModel(@NonNull final Application application, ECPInBLEService scanService)
    {
        super(application);
        // Seeds the live data with the current Bluetooth and location state, which the receivers
        // update afterwards.
        mScannerLiveData = new ScannerLiveData(Utils.isBleEnabled(), Utils.isLocationEnabled(application));
        registerBroadcastReceivers(application);
        this.scanService = scanService;
        // observeForever is not tied to a lifecycle, so the observer fires on every emission until
        // removed. Each of the four indices is forwarded only when it is non-null and inside its
        // list: device indices refer to getDevices() and repeater indices to getRepeaters(). For
        // example, index 3 with three devices is dropped.
        mScannerLiveData.observeForever(scannerState -> {
            Integer deviceIndex = scannerState.getUpdatedDeviceIndex();
            if (deviceIndex!=null){
                if(deviceIndex>=0 && deviceIndex <scannerState.getDevices().size()){
                    Log.i("Scan","UpdateItem");
                    scanService.onItemChange(scannerState.getDevices().get(deviceIndex),deviceIndex);
                }
            }
            Integer deviceAdd = scannerState.getNewAddedDeviceIndex();
            if (deviceAdd!=null){
                if(deviceAdd>=0 && deviceAdd <scannerState.getDevices().size()){
                    scanService.onItemAdd(scannerState.getDevices().get(deviceAdd),deviceAdd);
                }
            }

            Integer repeaterAdd = scannerState.getRepeaterNewAddedDeviceIndex();
            if (repeaterAdd!=null){
                if(repeaterAdd>=0 && repeaterAdd <scannerState.getRepeaters().size()){
                    Log.i("ECRange","observeForever repeater");
                    scanService.onRepeaterAdd(scannerState.getRepeaters().get(repeaterAdd));
                }
            }
            Integer updatedRepeater = scannerState.getRepeaterUpdatedDeviceIndex();
            if (updatedRepeater!=null){
                if(updatedRepeater>=0 && updatedRepeater <scannerState.getRepeaters().size()){
                    scanService.onRepeaterChange(scannerState.getRepeaters().get(updatedRepeater));
                }
            }
        });
        // The timer task runs first with zero delay, so scanning begins right after construction.
        periodicRefreshScan(application);
    }

    @NonNull
    public ScannerLiveData getScannerState() {
        return mScannerLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The periodic restart and the scan end with the model.
        timer.cancel();
        // Stopping here also clears any pending timeout callback held in mUiThreadHandler.
        stopScan();
        getApplication().unregisterReceiver(mBluetoothStateBroadcastReceiver);
        // The location receiver is only registered on Marshmallow and above, so it is only
        // unregistered under the same check.
        if (Utils.isMarshmallowOrAbove()) {
            getApplication().unregisterReceiver(mLocationProviderChangedReceiver);
        }
    }

    /**
     * Undoes what the constructor set up, the receivers and the timer, but leaves a running scan
     * going.
     */
    public void clearModel()
    {
        getApplication().unregisterReceiver(mBluetoothStateBroadcastReceiver);
        timer.cancel();
        if (Utils.isMarshmallowOrAbove()) {
            getApplication().unregisterReceiver(mLocationProviderChangedReceiver);
        }
    }

    public void clearRecord() {
        mScannerLiveData.clearRecord();
    }

    public void startScan(ECPInBLEService scanService,boolean on){
        // Returns early while a scan is running, which is why every restart path calls stopScan
        // first.
        if (mScannerLiveData.isScanning()) {
            return;
        }

        this.on = on;
        // A report delay of 0 sends each result through onScanResult instead of in batches; low
        // latency and aggressive matching favour quick discovery over battery use.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setUseHardwareBatchingIfSupported(false).build();

        final ScanFilter probeFilterByServiceUuid = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceManager.LBS_UUID_SERVICE_1)).build();
        final ScanFilter repeaterFilterByServiceUuid = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceManager.LBS_UUID_SERVICE_2)).build();
        // Android scan filters are combined with OR, so a result passes if it advertises either
        // UUID.
        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(repeaterFilterByServiceUuid);
        filters.add(probeFilterByServiceUuid);
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // When Bluetooth is unavailable or location is off, nothing starts and the live data stays
        // not scanning.
        if (Utils.isBluetoothAvailable() && Utils.isLocationEnabled(scanService)){
            try {
                scanner.startScan(filters, settings,scanCallback);
                mScannerLiveData.scanningStarted();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs the stop steps whether or not a scan is active, so it is harmless to call before
     * startScan.
     */
    public void stopScan(){
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if(mScanningTimeoutHandle!=null){
            mUiThreadHandler.removeCallbacks(mScanningTimeoutHandle);
            mScanningTimeoutHandle = null;
            mUiThreadHandler = null;
        }
        scanner.stopScan(scanCallback);
        mScannerLiveData.scanningStopped();
    }

    /*
     * BROADCAST RECEIVERS
     */

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, @NonNull final ScanResult result) {

            final String deviceName = result.getScanRecord().getDeviceName();
            // A null name drops the result. Probes must start with the probe prefix, while
            // repeaters only need to contain the repeater prefix anywhere in the name.
            if (deviceName != null &&
                    (deviceName.startsWith(MainActivity.FILTER_BY_NAME_PREFIX)||deviceName.contains(MainActivity.FILTER_BY_NAME_PREFIX_REPEATER))) {
                Log.i("ScanCallback","onScanResult");
                // restarted gates both this timer cancellation and the restart in checkConnection.
                if(restarted){
                    restarted = false;
                    if(timer != null)
                    {
                        timer.cancel();
                    }
                    timer = null;
                }
                // Each accepted result is handled on a new thread, so deviceDiscovered runs off
                // the scan callback and two results may finish in either order.
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        mScannerLiveData.deviceDiscovered(result,ScannerViewModel.this.getApplication());
                    }
                });
                thread.start();
            }
        }

        @Override
        public void onBatchScanResults(@NonNull final List<ScanResult> results) {
            // Batch scan is not supported
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // Cleans up the same way stopScan does, so a later startScan is not blocked by
            // isScanning.
            Log.e("BLE","Scan Failed, "+errorCode);
            if(mScanningTimeoutHandle!=null){
                mUiThreadHandler.removeCallbacks(mScanningTimeoutHandle);
                mScanningTimeoutHandle = null;
                mUiThreadHandler = null;
            }
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            mScannerLiveData.scanningStopped();
        }
    };

    /**
     * Broadcast receiver to monitor the changes in the location provider
     */
    private final BroadcastReceiver mLocationProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Re-reads the location state instead of using the intent extras, so any provider
            // change yields the current value.
            final boolean enabled = Utils.isLocationEnabled(context);
            mScannerLiveData.setLocationEnabled(enabled);
        }
    };

    /**
     * Broadcast receiver to monitor the changes in the Bluetooth adapter state
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra counts as STATE_OFF.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    mScannerLiveData.bluetoothEnabled();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // Only the first move into off stops the scan. For example, ON to TURNING_OFF
                    // stops it, and the next TURNING_OFF to OFF broadcast returns here.
                    // STATE_TURNING_ON hits no case.
                    switch (previousState) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_OFF:
                            return;
                        default:
                            break;
                    }
                    stopScan();
                    mScannerLiveData.bluetoothDisabled();
                    break;
            }
        }
    };

    /**
     * Register BluetoothAdapter broadcast receivers.
     */
    private void registerBroadcastReceivers(@NonNull final Application application) {
        // These filters must match the receivers unregistered in onCleared and clearModel.
        application.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (Utils.isMarshmallowOrAbove()) {
            application.registerReceiver(mLocationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
    }

    /**
     * Counts the devices that are not connected and checks whether any of them has a non-zero
     * cooking state.
     */
    public void checkConnection() {
        List<DiscoveredBluetoothDevice> devices =  mScannerLiveData.getDevices();
        int count = 0;
        boolean isCooking = false;
        for (DiscoveredBluetoothDevice device : devices){
            if(!device.isConnect()){
                count++;
                Integer cookingState = device.getmCookingState().getValue();
                if(cookingState!=null && cookingState != 0){
                    isCooking = true;
                }
            }
        }
        // Restarts when every device is disconnected or any disconnected device is cooking. An
        // empty list also restarts, because a count of 0 equals a size of 0.
        if(count==devices.size() || isCooking){
            if(scanService!=null && !restarted) {
                // Posted to the main looper so that stop and start run there, as they do in the
                // timer path.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        if (scanService != null) {
                            startScan(scanService,on);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the Timer's background thread and hands the actual restart to the main looper.
     */
    public class restartTimerTask extends TimerTask {
        Context context;
        restartTimerTask(Context context){
            this.context = context;
        }
        @Override
        public void run() {
            // Without a context, the task cancels itself and the periodic restart ends.
            if(context!=null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (context != null) {
                                boolean hasPermission;
                                // The background location check only applies below S, so from S on
                                // hasPermission is always true. For example, on API 30 without
                                // that permission and with the app in the background, no restart
                                // happens.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                    hasPermission = false;
                                } else {
                                    hasPermission = true;
                                }

                                // Counts as foreground only when the application context is an
                                // ECPinApplication that reports being in the foreground.
                                boolean isInForegroundMode = context.getApplicationContext() instanceof ECPinApplication && ((ECPinApplication) context.getApplicationContext()).isInForeground();
                                if (isInForegroundMode || hasPermission) {
                                    stopScan();
                                    if (scanService != null) {
                                        startScan(scanService, on);
                                    }
                                }
                            }
                        } else {
                            stopScan();
                            if (scanService != null) {
                                startScan(scanService, on);
                            }
                        }
                    }

                    // Each helper shows a long toast, using scanService as the Context.
                    private void showRestartingMessage() {
                        Toast.makeText(scanService, "Restart scanning...", Toast.LENGTH_LONG).show();
                    }

                    private void showNoPermissionMessage() {
                        Toast.makeText(scanService, "No permission...", Toast.LENGTH_LONG).show();
                    }

                    private void showRestartingMessageAgain() {
                        Toast.makeText(scanService, "Restart scanning...", Toast.LENGTH_LONG).show();
                    }
                });
            }
            else {
                cancel();
            }
        }
    }

    /**
     * Each call creates a fresh Timer and overwrites the field, so only the latest timer is
     * cancelled on cleanup.
     */
    public void periodicRefreshScan(Context context){
        timer = new Timer();
        restartTimerTask t = new restartTimerTask(context);
        timer.schedule(t,0,timeout*60*1000);
    }

    /**
     * Restarts right away on the caller's thread, skipping the permission and foreground checks
     * that the timer path makes.
     */
    public void restartOnce(){
        stopScan();
        if (scanService != null) {
            startScan(scanService,on);
        }
    }
    /**
     * This and every callback below it has an empty body, so connection, bonding and data events
     * sent to this model have no effect.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onDeviceConnected(final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDeviceDisconnecting(final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDeviceDisconnected(final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onLinkLossOccurred(@NonNull final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {

    }

    @Override
    public void onDeviceReady(@NonNull final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onBondingRequired(@NonNull final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onBonded(@NonNull final BluetoothDevice device) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onBondingFailed(@NonNull final BluetoothDevice device) {

    }

    /**
     * The sent and received byte arrays are dropped without being read.
     */
    @Override
    public void onDataSent(@NonNull final byte[] data) {

    }

    @Override
    public void onDataReceived(@NonNull final byte[] data) {

    }

    @Override
    public void onDeviceNotSupported(@NonNull final BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnecting(@NonNull final BluetoothDevice device) {

    }

    @Override
    public void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {

    }

}
