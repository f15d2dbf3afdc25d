/*
 * Holds the live state of one temperature probe, reached by Bluetooth scan, by server message or
 * by bare id, and runs any cook session on it. Advertisement bytes are decoded into temperature,
 * battery, charging and repeater flags, and each accepted packet restarts a 60-second watchdog
 * that marks the probe disconnected when packets stop. Alert conditions (overheat, low battery,
 * weak signal, connection, Wi-Fi) are exposed as LiveData for observers. A cook session uses a
 * java.util.Timer that ticks once a second to move mCookingState through 0 idle, 1 heating, 2 near
 * target, 3 reached, 4 resting and 5 rest done, and to log a sample every 5 seconds. A session can
 * be saved to an OnGoingTask, restored from one, or moved from another device.
 */
package com.brabetia.maverick.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.R;
import com.brabetia.maverick.ServerClient.ProbeMessage;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Two instances are equal when their ids match, so objects built from a scan, a server message or
 * a bare id for the same probe count as one device.
 */
public class DiscoveredBluetoothDevice implements Parcelable {
    static final int beefPosition = 0;
    static final int porkPosition = 1;
    static final int lambPosition = 2;
    static final int poultryPosition = 3;
    static final int fishPosition = 4;

    private BluetoothDevice device;
    private String id;
    private String userDefinedName = "";
    /**
     * current is kept in Celsius, as getCurrent(true) converts it; battery holds the raw value
     * from the packet.
     */
    private int rssi, current = 0, battery = 0;
    /**
     * Length of the disconnect watchdog in seconds.
     */
    public static final int timeout = 60;
    private boolean registered = false;
    /**
     * displayTarget is in the unit named by fahrenheit; setTarget derives actualTarget in Celsius
     * from it.
     */
    private int displayTarget = 50;
    private boolean fahrenheit = false;
    private int actualTarget = 50;
    /**
     * Three levels of cook selection, where -1 means unset; setChoice clears the deeper levels
     * whenever a shallower level changes.
     */
    private int[] choices = new int[]{-1, -1, -1};
    /**
     * First 7 bytes of the first direct (non-repeater) packet; later repeater packets must carry
     * the same bytes or their readings are dropped.
     */
    private byte[] address;
    /**
     * Fallback for getCooking when mCookingState has no value yet.
     */
    private Boolean cooking = false;
    /**
     * Cook state 0 idle, 1 below the near-target band, 2 within 5 °C of the target, 3 target
     * reached, 4 resting, 5 rest finished.
     */
    private MutableLiveData<Integer> mCookingState = new MutableLiveData<>();
    private MutableLiveData<Boolean> pause = new MutableLiveData<>();
    private MutableLiveData<Integer> sec = new MutableLiveData<>();
    /**
     * Indexes into noticeList of notices that have fired in this session; set to null when no
     * session is running.
     */
    private MutableLiveData<ArrayList<Integer>> notificationIndex = new MutableLiveData<>();
    private String cookName = "";
    private int restTimeSetting = 0;
    private boolean restStarted = false;
    private Record tempRecord;
    private Timer timer;
    private boolean isShown = false;
    /**
     * Cook reminders; each one is re-armed by startCooking and disarmed once it fires.
     */
    private ArrayList<cookingNotification> noticeList = new ArrayList<>();
    /**
     * Dirty flag set whenever a shown value changes; validate() clears it after a refresh.
     */
    private boolean invalid = false;
    private boolean favourite = false;
    private ConnectionListener connectionListener;
    private CountDownTimer countDownTimer;
    private MutableLiveData<Boolean> wifi = new MutableLiveData<>();
    private MutableLiveData<Boolean> signalGood = new MutableLiveData<>();
    private MutableLiveData<Boolean> connectionSate = new MutableLiveData<>();
    private MutableLiveData<Boolean> overHeat = new MutableLiveData<>();
    private boolean overheatAlerted = false;
    private MutableLiveData<Boolean> lowBattery = new MutableLiveData<>();
    private boolean isCharging = false;

    // Packet timing
    private float time = 0;     // Time elapsed between last packet and this new packet
    private Date thisPacket;    // This packet received time
    private Date prevPacket;    // Last packet received time
    private Date prevRepPacket; // Last packet of repeater
    /**
     * Set while packets arrive through a repeater; in that mode the watchdog disconnects after 10
     * seconds rather than 60.
     */
    private boolean isRepeater = false;
    private String repeaterAdress = "";
    /**
     * Running mean of the gaps between packets in seconds, with numPack gaps counted so far.
     */
    private float avgTime = 0;
    private int numPack = 0;
    /**
     * Any message sent here starts or restarts the watchdog on the main thread, so callers on
     * other threads can request a restart.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            setCountDownTimer();
        }
    };

    /**
     * Overheat threshold shared by every device; its unit is given by
     * overHeatTemperatureFahrenheit.
     */
    private static int overHeatTemperature = 100;
    private static boolean overHeatTemperatureFahrenheit = false;
    /**
     * Battery level at or below which a low-battery alert is raised; shared by every device.
     */
    private static int lowBatteryThreshold = 1;
    private static int windowSize = 8;
    private static int minWindowSize = 3;

    private static final int max = 100;
    private static final int min = 0;
    /**
     * RSSI in dBm below which the signal counts as weak; -100 is weak, -99 is not.
     */
    private static final int weakSignal = -99;
    /**
     * Width in Celsius of the band below the target that moves state 1 to state 2.
     */
    private static final int nearTargetRange = 5;
    private static final int minPredictTemp = 5;
    private static final int startPredictTemp = 20;
    /**
     * Seconds after the watchdog starts at which a repeater-linked probe is disconnected.
     */
    private static final int repeaterTimeout = 10;

    /**
     * Epoch zero means the first alert of each kind is never held back by the 60-second limit.
     */
    private long lastOverheat = new Date(0).getTime();
    private long lastlowBat = new Date(0).getTime();
    private long lastWeakSignal = new Date(0).getTime();

    /**
     * Builds the device from a Bluetooth scan, starts the watchdog, marks Wi-Fi off, and loads
     * favourite status and a saved name from MainActivity's lists.
     */
    public DiscoveredBluetoothDevice(@NonNull final ScanResult scanResult, Context context) {
        device = scanResult.getDevice();
        // With no device name the constructor returns at once, leaving id null and none of the
        // LiveData given a value.
        if(scanResult.getScanRecord().getDeviceName()==null)
            return;
        id = scanResult.getScanRecord().getDeviceName().trim();
        rssi = scanResult.getRssi();

        // Starts the watchdog, so a probe found once and never heard again is disconnected after
        // 60 seconds.
        mHandler.obtainMessage().sendToTarget();

        wifi.postValue(false);

        Log.i("New Device", id);

        for(String favId : MainActivity.idList){
            if(favId.equals(id)) {
                favourite = true;
                break;
            }
        }

        // Walks every key rather than doing a direct lookup; the result is the same,
        // userDefinedName stays empty when the id has no saved name.
        for (String key : MainActivity.nameHashMap.keySet()) {
            if (id.equals(key)) {
                userDefinedName = MainActivity.nameHashMap.get(id);
            }
        }
        invalid = true;
        // postValue is asynchronous, so getValue on these still returns null until the main thread
        // runs; checks such as the low-battery test skip while the value is null.
        mCookingState.postValue(0);
        overHeat.postValue(false);
        pause.postValue(false);
        connectionSate.postValue(true);
        signalGood.postValue(true);
        lowBattery.postValue(false);
        // restoreCooking calls setValue, which must run on the main thread, so it is posted there
        // and runs after construction finishes.
        for(OnGoingTask task : MainActivity.tasks){
            if(task.probeId.equals(id)){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        restoreCooking(task,context);
                    }
                });
            }
        }
    }

    /**
     * Builds the device from a server message; RSSI is 0 and Wi-Fi is marked on, otherwise set up
     * like the scan constructor.
     */
    public DiscoveredBluetoothDevice(ProbeMessage probeMessage, Context context) {
        if(probeMessage.id==null)
            return;
        id = probeMessage.id.trim();
        rssi = 0;

        mHandler.obtainMessage().sendToTarget();

        wifi.postValue(true);

        Log.i("New Device", id);

        for(String favId : MainActivity.idList){
            if(favId.equals(id)) {
                favourite = true;
                break;
            }
        }

        for (String key : MainActivity.nameHashMap.keySet()) {
            if (id.equals(key)) {
                userDefinedName = MainActivity.nameHashMap.get(id);
            }
        }
        invalid = true;
        mCookingState.postValue(0);
        overHeat.postValue(false);
        pause.postValue(false);
        connectionSate.postValue(true);
        signalGood.postValue(true);
        lowBattery.postValue(false);
        for(OnGoingTask task : MainActivity.tasks){
            if(task.probeId.equals(id)){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        restoreCooking(task,context);
                    }
                });
            }
        }
    }

    /**
     * Builds a device from an id alone, with no Bluetooth device and no watchdog started.
     */
    public DiscoveredBluetoothDevice(String id, Context context) {

        device = null;
        this.id = id;
        rssi = 0;

        wifi.postValue(false);

        Log.i("New Device", this.id);

        for(String favId : MainActivity.idList){
            if(favId.equals(this.id)) {
                favourite = true;
                break;
            }
        }

        for (String key : MainActivity.nameHashMap.keySet()) {
            if (this.id.equals(key)) {
                userDefinedName = MainActivity.nameHashMap.get(this.id);
            }
        }
        invalid = true;
        mCookingState.postValue(0);
        overHeat.postValue(false);
        pause.postValue(false);
        connectionSate.postValue(true);
        signalGood.postValue(true);
        lowBattery.postValue(false);
        for(OnGoingTask task : MainActivity.tasks){
            if(task.probeId.equals(this.id)){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        restoreCooking(task,context);
                    }
                });
            }
        }

        // Seeds 25 °C and battery 100; the low-battery check is skipped here because lowBattery
        // has no value until its posted false lands.
        setTempAndBatDebug(25,100);
    }

    /**
     * Decodes one advertisement packet, handles switching between direct and repeater delivery,
     * then updates the packet-gap statistics; a null record only updates timing.
     */
    public void setTempAndBat(@Nullable final byte[] scanRecord){
        thisPacket = Calendar.getInstance().getTime();  // Set time this packet is received

        boolean repeaterChanged = false;

        if(scanRecord != null) {
            // Java bytes are signed, so a raw value above 127 reads as negative and the int
            // overload then drops the whole packet.
            int temp= scanRecord[7];
            int bat= scanRecord[9];
            // Bit 0 of byte 10 is the charging flag and bit 3 (value 8) marks a repeater packet;
            // for example 0x09 means charging and relayed.
            isCharging = (scanRecord[10] & 1) == 1;

            // Checks if it is a repeater packet or if it's from original probe
            if((scanRecord[10] & 8) == 0) {
                // Not a repeater packet
                if(prevRepPacket != null) { // At least 1 repeater packet had been received
                    // No original probe packet for more than 10 seconds after the last repeater packet
                    if (((thisPacket.getTime() - prevRepPacket.getTime()) / 1000f > 10)) {
                        // A direct packet only ends repeater mode once more than 10 seconds have
                        // passed since the last repeater packet; with a repeater packet at t=0, a
                        // direct one at t=4 keeps repeater mode, one at t=11 ends it.
                        if(isRepeater){
                            // Last packet used to be from repeater
                            isRepeater = false;
                            repeaterChanged = true;
                        }
                    }
                } else {
                    // Repeater packet has not been received
                    if(isRepeater){
                        // No repeater packet has ever been seen, so any direct packet ends
                        // repeater mode at once.
                        isRepeater = false;
                        repeaterChanged = true;
                    }
                }

                // The address is taken only once, from the first direct packet, and is never
                // replaced.
                if(address == null) {
                    address = new byte[7];
                    System.arraycopy(scanRecord, 0, address, 0, 7);
                }
            } else {
                // Repeater packet
                if(!isRepeater){
                    // Last packet was not from repeater
                    isRepeater = true;
                    repeaterChanged = true;
                }
                prevRepPacket = thisPacket;
                // The first 7 bytes of the relayed packet, compared with the stored address below.
                byte []tempAdd = new byte[7];
                System.arraycopy(scanRecord, 0, tempAdd, 0, 7);

                // A relayed packet whose first 7 bytes differ from the direct probe's is treated
                // as corrupt: only timing is recorded and the readings are discarded.
                if(address != null && !Arrays.equals(address,tempAdd)){
                    Log.e("Repeater","Data Corrupted");
                    // Only update packet timing, the temperature and battery are skipped
                    if(prevPacket != null){
                        // Not first packet, record time of packet
                        time = (thisPacket.getTime() - prevPacket.getTime()) / 1000f;
                        // Average time
                        avgTime = (avgTime * numPack + time) / (numPack + 1);
                        numPack += 1;
                    }
                    prevPacket = thisPacket;
                    return;
                }
            }
            // Readings go through the int overload, which also restarts the watchdog and sets the
            // connection flag.
            setTempAndBat(temp,bat);
            // A change of delivery path forces a refresh and marks the probe connected again.
            if(repeaterChanged){
                invalid = true;
                connectionSate.postValue(true);
            }
        }else{
            Log.e("id", "No Data");
        }

        // Incremental mean of packet gaps: with avgTime 2.0 over numPack 3 and a new gap of 4.0,
        // avgTime becomes (2.0*3+4.0)/4 = 2.5.
        if(prevPacket != null){
            // Not first packet, record time of packet
            time = (thisPacket.getTime() - prevPacket.getTime()) / 1000f;
            // Average time
            avgTime = (avgTime * numPack + time) / (numPack + 1);
            numPack += 1;
        }
        prevPacket = thisPacket;
    }

    /**
     * Applies a temperature in Celsius and a battery level; a negative value in either rejects
     * both and leaves the watchdog untouched.
     */
    public void setTempAndBat(int temp,int bat){
        if(temp < 0 || bat < 0)
            return;

        Log.i("BLE", id + ": " + temp + ", " + bat);

        // Overheat is only re-evaluated when the temperature changes; a steady reading above the
        // limit raises no new alert.
        if(current != temp){
            current = temp;
            invalid = true;
            // overheat check
            if(current >= getOverHeatTemperature(false)){
                // The threshold is read in Celsius; a 212 °F setting becomes (212-32)/1.8 = 100.
                long curDate = new Date().getTime();
                Log.d(id, "overHeat: " + String.valueOf(curDate - lastOverheat));
                // Alerts are limited to one per 60 seconds; dropping below the limit clears the
                // flag and the alerted mark at once.
                if(curDate - lastOverheat >= 60000){
                    overHeat.postValue(true);
                    lastOverheat = curDate;
                }
            }else if(current < getOverHeatTemperature(false)){
                overHeat.postValue(false);
                overheatAlerted = false;
            }
        }
        Log.i("Probe Battery",String.valueOf(bat));
        Log.i("Probe Battery Threshold",String.valueOf(lowBatteryThreshold));
        if(battery != bat){
            battery = bat;
            invalid = true;
        }

        // While charging no low-battery change is made; otherwise the flag rises at or below the
        // threshold (at most once a minute) and clears as soon as the level is above it.
        if(!isCharging) {
            Boolean check = lowBattery.getValue();
            if (check != null) {
                if (battery > lowBatteryThreshold && check) {
                    lowBattery.postValue(false);
                } else if (battery <= lowBatteryThreshold && !check) {
                    long curDate = new Date().getTime();
                    Log.d(id, "lowBat: " + String.valueOf(curDate - lastlowBat));
                    if(curDate - lastlowBat >= 60000){
                        lowBattery.postValue(true);
                        lastlowBat = curDate;
                    }
                }
            }
        }

        // Restarting the timer gives a full 60 seconds from this packet; without a timer, the
        // handler creates one on the main thread.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
        }else {
            mHandler.obtainMessage().sendToTarget();
        }

        // Together these branches post true unless the value is already true.
        if(connectionSate.getValue()!= null && !connectionSate.getValue()) {
            connectionSate.postValue(true);
        }else if(connectionSate.getValue()== null){
            connectionSate.postValue(true);
        }
    }

    /**
     * Same temperature, battery and alert handling as setTempAndBat(int,int) with no watchdog
     * restart, and connection is posted true every time.
     */
    public void setTempAndBatDebug(int temp,int bat){
        if(temp < 0 || battery < 0)
            return;

        if(current != temp){
            current = temp;
            invalid = true;
            // overheat check
            if(current >= getOverHeatTemperature(false)){

                long curDate = new Date().getTime();
                Log.d(id, "overHeat: " + String.valueOf(curDate - lastOverheat));
                if(curDate - lastOverheat >= 60000){
                    overHeat.postValue(true);
                    lastOverheat = curDate;
                }
            }else if(current < getOverHeatTemperature(false)){
                overHeat.postValue(false);
                overheatAlerted = false;
            }
        }
        Log.i("Probe Battery",String.valueOf(bat));
        Log.i("Probe Battery Threshold",String.valueOf(lowBatteryThreshold));
        if(battery != bat){
            battery = bat;
            invalid = true;
        }

        if(!isCharging) {
            Boolean check = lowBattery.getValue();
            if (check != null) {
                if (battery > lowBatteryThreshold && check) {
                    lowBattery.postValue(false);
                } else if (battery <= lowBatteryThreshold && !check) {
                    long curDate = new Date().getTime();
                    Log.d(id, "lowBat: " + String.valueOf(curDate - lastlowBat));
                    if(curDate - lastlowBat >= 60000){
                        lowBattery.postValue(true);
                        lastlowBat = curDate;
                    }
                }
            }
        }

        if(connectionSate.getValue()!= null && !connectionSate.getValue()) {
            connectionSate.postValue(true);
        }else{
            connectionSate.postValue(true);
        }
    }


    /**
     * Records a packet time from another source, marks the probe connected and restarts the
     * watchdog; unlike the packet decoder it does not update the gap statistics.
     */
    public void setThisPacket(Date date){
        prevPacket = thisPacket;
        thisPacket = date;

        connectionSate.postValue(true);
        setCountDownTimer();
    }

    public String getId() {
        return id;
    }
    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isRepeater() {
        return isRepeater;
    }

    public String getRepeaterAdress() {
        return repeaterAdress;
    }

    public void setRepeaterAdress(String repeaterAdress) {
        this.repeaterAdress = repeaterAdress;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }

    public void setUserDefinedName(String userDefinedName) {
        this.userDefinedName = userDefinedName;
    }

    /**
     * Weak signal is flagged at most once a minute below -99 dBm and cleared as soon as RSSI is
     * back at -99 or above; while signalGood has no value nothing changes.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;

        // Flag weak signal
        if(signalGood.getValue() != null) {
            if (rssi < weakSignal && signalGood.getValue()) {
                long curDate = new Date().getTime();
                if(curDate - lastWeakSignal >= 60000){
                    signalGood.postValue(false);
                    lastWeakSignal = curDate;
                }
            } else if (rssi >= weakSignal && !signalGood.getValue()) {
                signalGood.postValue(true);
            }
        }
    }

    public MutableLiveData<Boolean> getSignalGood() {
        return signalGood;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public float getTime() {
        return time;
    }

    public float getAvgTime() {
        return avgTime;
    }

    public Date getThisPacket() {
        return thisPacket;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Converts from Celsius to rounded Fahrenheit; 25 °C gives 77.
     */
    public int getCurrent(boolean fahren){
        if(fahren){
            return Math.round((current*(9f/5f)+32f));
        }else{
            return current;
        }
    }
    public int getBattery() {
        return battery;
    }
    /**
     * Returns the target in the requested unit, converting only when it differs from the stored
     * one; a stored 140 °F asked in Celsius gives (140-32)/1.8 = 60.
     */
    public int getTarget(boolean fahren){
        if((fahren&&fahrenheit)||(!fahren&&!fahrenheit)){
            return displayTarget;
        }else if((fahren)){
            return Math.round((displayTarget*(9f/5f)+32f));
        }else{
            return Math.round((displayTarget-32)/(9f/5f));
        }
    }
    /**
     * Keeps the target as entered and derives a Celsius copy; 140 °F gives actualTarget 60.
     */
    public void setTarget(int temp,boolean fahren) {
        this.displayTarget = temp;
        this.fahrenheit=fahren;
        if(fahren){
            actualTarget = Math.round((displayTarget-32)/(9f/5f));
        }else{
            actualTarget = displayTarget;
        }
    }
    /**
     * Any non-zero state counts as cooking; the cooking field is consulted only while the state
     * has no value.
     */
    public Boolean getCooking() {
        if(mCookingState!=null&&mCookingState.getValue()!=null) {
            if(mCookingState.getValue()==0)
                return false;
            else
                return true;
        }
        return cooking;
    }
    public Record getTempRecord() {
        return tempRecord;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    public MutableLiveData<Integer> getSec() {
        return sec;
    }

    public MutableLiveData<Integer> getmCookingState() {
        return mCookingState;
    }

    public MutableLiveData<Boolean> getConnectionSate() {
        return connectionSate;
    }

    /**
     * Levels are set in order 0, 1, 2 because each setChoice clears the deeper levels; the given
     * temperature then replaces any target computed from the choices.
     */
    public void setChoices(int[] choices, Context context, int temp, boolean fahren) {
        setChoice(0,choices[0], context);
        setChoice(1,choices[1], context);
        setChoice(2,choices[2], context);
        // An unset first level is stored as -2, which also clears levels 1 and 2 again.
        if(choices[0]==-1)
            setChoice(0,-2, context);
        setTarget(temp,fahren);
    }


    /**
     * Stores one selection level and, once all three levels are set, looks up a target from
     * CookSetupManager in the app's current unit; a negative lookup result keeps the old target.
     */
    public void setChoice(int index, int pos, Context context) {
        // The loop body runs only once; break is used to leave early when level 2 is unset.
        for(;;) {
            try{
            choices[index] = pos;
            // Index 0 clears levels 1 and 2, index 1 clears level 2.
            if(index<2)
                choices[2] = -1;
            if(index<1)
                choices[1] = -1;
            if (choices[2] == -1) {
                break;
            }
            boolean fahren = Utils.isFahrenheit(context);
            int temp = CookSetupManager.getInstance(context).getTemperatureSettingValue(choices, fahren);
            if(temp>=0){
                setTarget(temp, fahren);
            }
            }catch(ArrayIndexOutOfBoundsException e){
                // An index outside 0 to 2 is logged and ignored.
                String TAG = "BluetoothDevice";
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
            break;
        }
    }

    /**
     * Returns the internal array, so a caller's writes change this device's selection directly.
     */
    public int[] getChoices() {
        return choices;
    }

    public ArrayList<cookingNotification> getNoticeList() {
        return noticeList;
    }

    /**
     * Clears the dirty flag once the UI has drawn the current values.
     */
    public void validate(){
        invalid = false;
    }
    public boolean invalid() {
        return invalid;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Connected when either the Bluetooth connection flag or the Wi-Fi flag is true; a flag with
     * no value is ignored, and with neither set the result is false.
     */
    public boolean isConnect(){
        if(connectionSate.getValue()!=null&&wifi.getValue()!=null){
            return connectionSate.getValue()||wifi.getValue();
        }else if(connectionSate.getValue()!=null) {
            return connectionSate.getValue();
        }else if(wifi.getValue()!=null){
            return wifi.getValue();
        }
        return false;
    }

    /**
     * Marks the probe disconnected, leaves repeater mode, stops the watchdog and tells the
     * listener.
     */
    public void disconnect(){
        // postValue is asynchronous, so a listener reading connectionSate straight away may still
        // see the previous value.
        connectionSate.postValue(false);
        isRepeater = false;
        if(countDownTimer!=null)
            countDownTimer.cancel();
        if(connectionListener != null)
            connectionListener.onConnectionChanged();
    }

    public MutableLiveData<Boolean> getConnectionState(){
        return connectionSate;
    }

    /**
     * Only acts when the probe counts as disconnected: takes the RSSI from the scan, marks it
     * connected and restarts the watchdog; the stored Bluetooth device is not replaced.
     */
    public void setDevice(ScanResult scanResult) {
        if(!isConnect()) {
            rssi = scanResult.getRssi();
            connectionSate.postValue(true);
            setCountDownTimer();
        }
    }

    /**
     * The timer is created once and reused; each call cancels and restarts it, giving a fresh 60
     * seconds, with all work done on the main thread.
     */
    private void setCountDownTimer(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(countDownTimer == null) {
                    Log.i("ECPin Timer","60 sec, setCountDownTimer");
                    countDownTimer = new CountDownTimer(timeout * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Milliseconds since the last restart; with 49,000 ms left, elapsed is
                            // 11,000.
                            long elapsed = timeout*1000l - millisUntilFinished;
                            // In repeater mode a silence longer than 10 seconds disconnects;
                            // disconnect cancels the timer, so no further ticks follow.
                            if(elapsed > repeaterTimeout * 1000l && isRepeater){
                                if(prevPacket != null){
                                    long sincePrevPacket = new Date().getTime() - prevPacket.getTime();
                                    Log.i("ECPinTimer", elapsed + " sec"  + ", prevPacket: " + sincePrevPacket);
                                }
                                disconnect();
                            }
                        }

                        @Override
                        public void onFinish() {
                            // No restart for the full 60 seconds means the probe is treated as
                            // gone.
                            disconnect();
                        }
                    };
                }else{
                    countDownTimer.cancel();
                }
                countDownTimer.start();
            }
        });
    }

    /**
     * Posts only when the new value differs from the current one, or when no value is set yet, and
     * then marks the device for refresh.
     */
    public void setWifi(boolean wifi) {
        if(this.wifi != null) {
            if (this.wifi.getValue() != null) {
                // True only when exactly one of the two values is true, so true to false and false
                // to true post while repeats do not.
                if ((wifi || this.wifi.getValue()) && (!wifi || !this.wifi.getValue())) {
                    this.wifi.postValue(wifi);
                    invalid = true;
                }
            } else {
                this.wifi.postValue(wifi);
                invalid = true;
            }
        }
    }

    public void setRepeater(boolean isRepeater) {
        this.isRepeater = isRepeater;
    }

    public MutableLiveData<Boolean> getWifi() {
        return wifi;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public MutableLiveData<Boolean> getOverHeat() {
        return overHeat;
    }

    public boolean isOverheatAlerted() {
        return overheatAlerted;
    }

    public void setOverheatAlerted() {
        overheatAlerted = true;
    }

    /**
     * Sets the overheat limit for every device at once, with its unit.
     */
    public static void setOverHeatTemperature(int overHeatTemperature,boolean fahren) {
        DiscoveredBluetoothDevice.overHeatTemperatureFahrenheit = fahren;
        DiscoveredBluetoothDevice.overHeatTemperature = overHeatTemperature;
    }

    /**
     * Returns the shared limit in the requested unit; 100 °C asked in Fahrenheit gives 212.
     */
    public static int getOverHeatTemperature(boolean fahren) {
        Log.i("GetOverHeatTemperature","raw value: " + overHeatTemperature + ", this: " + overHeatTemperatureFahrenheit + ", in:" + fahren);
        if((fahren&&overHeatTemperatureFahrenheit)||(!fahren&&!overHeatTemperatureFahrenheit)){
            return overHeatTemperature;
        }else if((fahren)){
            return Math.round((overHeatTemperature*(9f/5f)+32f));
        }else{
            return Math.round((overHeatTemperature-32)/(9f/5f));
        }
    }

    /**
     * Shared by every device; takes effect on the next reading each device receives.
     */
    public static void setLowBatteryThreshold(int lowBatteryThreshold) {
        DiscoveredBluetoothDevice.lowBatteryThreshold = lowBatteryThreshold;
    }
    public static int getLowBatteryThreshold() {
        return lowBatteryThreshold;
    }
    public MutableLiveData<Boolean> getLowBattery() {
        return lowBattery;
    }

    /**
     * The saved name wins when it is non-empty; otherwise the probe id is shown.
     */
    public String getNameDisplay() {
        String deviceName = getId();
        if(getUserDefinedName()!=null&&!getUserDefinedName().equals(""))
        {
            deviceName = getUserDefinedName();
        }
        return deviceName;
    }

    public MutableLiveData<ArrayList<Integer>> getNotificationIndex() {
        return notificationIndex;
    }

    /**
     * Objects of other types fall back to identity comparison.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj instanceof DiscoveredBluetoothDevice){
            DiscoveredBluetoothDevice compare = (DiscoveredBluetoothDevice)obj;
            return id.equals(compare.id);
        }else
            return super.equals(obj);
    }

    /**
     * Celsius to Fahrenheit rounded to an int; 37 gives 98.6, rounded to 99.
     */
    public static int changeUnit(int degree){
        return Math.round(degree * 1.8f + 32f);
    }
    public static float changeUnit(float degree){
        return degree * 1.8f + 32f;
    }
    /**
     * Maps 0 to 100 onto 0 to 240 with integer division; 50 gives 120 and 33 gives 7920/100 = 79.
     */
    public int toBarAngle(int angle){
        return (angle + min) * 240 / (max - min);
    }

    public void setCookName(String cookName) {
        this.cookName = cookName;
    }

    /**
     * A null name is reported as an empty string.
     */
    public String getCookName() {
        return cookName == null ? "" : cookName;
    }

    public int getRestTimeSetting() {
        return restTimeSetting;
    }

    /**
     * Also updates the running record, so a change mid-cook moves the rest-end check in the timer
     * task.
     */
    public void setRestTimeSetting(int restTimeSetting) {
        this.restTimeSetting = restTimeSetting;
        if(tempRecord != null)
            tempRecord.restDuration = restTimeSetting;
    }

    /**
     * Starts a session with a fresh Record from the current temperature, choices and target, and a
     * timer task every second after a 1-second delay; must run on the main thread because of
     * setValue below.
     */
    public void startCooking(Context context){
        cooking = true;
        timer = new Timer();
        Date date = Calendar.getInstance().getTime();
        int temp = current;
        Log.i("CreateRecord",id + ": " + choices[0] + ", " + choices[1] + ", " + choices[2]);
        // The record receives the choices array itself, so later setChoice calls on this device
        // can change what the record holds.
        tempRecord = new Record(id,date,temp,choices,displayTarget,fahrenheit);
        tempRecord.name = cookName;
        tempRecord.restDuration = restTimeSetting;
        cookTimerTask cookTimerTask = new cookTimerTask();
        timer.schedule(cookTimerTask,1000,1000);
        // Re-arms every reminder, including ones that fired in an earlier session.
        for(cookingNotification notification : noticeList){
            notification.valid = true;
        }
        mCookingState.postValue(1);
        sec.postValue(0);
        notificationIndex.setValue(new ArrayList<>());
        pause.postValue(false);
    }
    /**
     * Pausing stops only sampling and the seconds count in the timer task; state changes and
     * notices keep being checked.
     */
    public void pauseCooking(){
        pause.postValue(true);
    }
    public void resumeCooking(){
        pause.postValue(false);
    }

    public MutableLiveData<Boolean> getPause() {
        return pause;
    }

    /**
     * Requires a running session (timer and tempRecord set) and a context that is a MainActivity,
     * which receives the finished record; summarises min and max, stamps the end time and resets
     * to idle.
     */
    public void stopCooking(Context context){
        timer.cancel();
        timer = null;
        // Samples of -1 stand for a disconnected probe, so they are never taken as the minimum.
        for(int i=0;i < tempRecord.temperatureList.size();i++){
            if(tempRecord.max < tempRecord.temperatureList.get(i)){
                tempRecord.max = tempRecord.temperatureList.get(i);
            }
            // A -1 sample stands for a disconnected probe and is no reading.
            if(tempRecord.min > tempRecord.temperatureList.get(i) && tempRecord.temperatureList.get(i) >= 0){
                tempRecord.min = tempRecord.temperatureList.get(i);
            }
        }
        // If no sample lowered the minimum below the maximum, the minimum is set equal to the
        // maximum.
        if(tempRecord.min > tempRecord.max)
            tempRecord.min = tempRecord.max;
        tempRecord.endDate = Calendar.getInstance().getTime();
        if(mCookingState.getValue()!=null&&
                (mCookingState.getValue()==1||mCookingState.getValue()==2)){
            // Target never reached (state 1 or 2): the whole run counts as cooking time; in later
            // states cookedSec was already set when state 3 began.
            tempRecord.cookedSec = tempRecord.sec;
        }else if(mCookingState.getValue() != null && getTarget(false) > tempRecord.max){
            // Once the target has been reached, the recorded maximum is at least the Celsius
            // target.
            tempRecord.max = getTarget(false);
        }
        ((MainActivity)context).addRecord(tempRecord);
        tempRecord = null;
        cooking = false;
        restStarted = false;
        cookName = "";
        mCookingState.postValue(0);
        notificationIndex.setValue(null);
        pause.postValue(false);
    }

    /**
     * Discards the session without saving; works even when no timer is running, and must run on
     * the main thread because of setValue.
     */
    public void stopCookingWithoutSave(){
        if(timer!=null){
            timer.cancel();
            timer = null;
        }

        tempRecord = null;
        cooking = false;
        restStarted = false;
        cookName = "";
        if(mCookingState != null)
            mCookingState.setValue(0);
        if(notificationIndex != null)
            notificationIndex.setValue(null);
        if(pause != null)
            pause.setValue(false);
    }

    /**
     * Moves a running session from next onto this device: the record, reminders, choices, target,
     * rest time, state and seconds carry over; next is reset and a cook-start broadcast goes out
     * with this id.
     */
    public void inheritCooking(Context context, DiscoveredBluetoothDevice next){
        // Pausing next first stops its task from sampling or counting into the record that is
        // about to be shared.
        next.pauseCooking();
        cooking = true;
        timer = new Timer();
        fahrenheit = next.fahrenheit;
        displayTarget = next.displayTarget;
        // Both devices hold the same Record object until next.stopCookingWithoutSave drops its
        // reference.
        tempRecord = next.tempRecord;
        cookTimerTask cookTimerTask = new cookTimerTask();
        timer.schedule(cookTimerTask,1000,1000);
        noticeList.clear();
        // ArrayList.clone is shallow, so the reminder objects themselves are shared with next.
        noticeList = (ArrayList<cookingNotification>) next.noticeList.clone();
        // Copied before next's choices are cleared below.
        choices = next.choices.clone();
        restTimeSetting = next.restTimeSetting;
        next.setChoice(0,-1, context);
        next.setChoice(1,-1, context);
        next.setChoice(2,-1, context);
        mCookingState.setValue(next.mCookingState.getValue());
        sec.setValue(next.sec.getValue());
        notificationIndex.setValue(new ArrayList<>());
        pause.setValue(false);
        // Cancels next's timer and clears its record, so from here only this device's task
        // advances the record.
        next.stopCookingWithoutSave();

        if(context!=null){
            Intent intent = new Intent(IntentActions.COOK_START_INTENT);
            intent.putExtra("id",getId());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            if(localBroadcastManager!=null) {
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Rebuilds a session from a saved OnGoingTask: record, samples, reminders, seconds, state and
     * pause; does nothing if a session is already running and must run on the main thread.
     */
    public void restoreCooking(OnGoingTask task,Context context){
        if(cooking)
            return;
        cooking = true;
        timer = new Timer();
        Date date = task.startDate;
        int temp = current;
        displayTarget = task.targetTemp;
        fahrenheit = task.fahrenheit;
        // The task's array is used directly, not copied.
        choices = task.detailChoices;
        restTimeSetting = task.restDuration;
        Log.i("CreateRecord",id + ": " + choices[0] + ", " + choices[1] + ", " + choices[2]);
        tempRecord = new Record(id,date,temp,choices,displayTarget,fahrenheit);
        tempRecord.name = task.name;
        tempRecord.restDuration = task.restDuration;
        tempRecord.restStartTime = task.restStartTime;
        // Saved samples are appended so the history continues where it stopped.
        tempRecord.temperatureList.addAll(task.temperatureList);
        if(task.batteryList != null) {
            tempRecord.batteryList.addAll(task.batteryList);
        }
        cookName = task.name;
        cookTimerTask cookTimerTask = new cookTimerTask();
        timer.schedule(cookTimerTask,1000,1000);
        Gson gson = new Gson();
        List<String> alertList = task.alertList;
        // Each saved reminder is a JSON string written by generateTasks; strings that decode to
        // null are skipped.
        Type noticeToken = new TypeToken<cookingNotification>() {}.getType();
        noticeList.clear();
        for(String noticeInString : alertList){
            cookingNotification cookingNotification = gson.fromJson(noticeInString,noticeToken);
            if(cookingNotification!=null){
                noticeList.add(cookingNotification);
            }
        }
        sec.setValue(task.sec);
        // A null seconds count is treated as 0 in the record.
        tempRecord.sec = task.sec==null?0:task.sec;
        tempRecord.cookedSec = task.cookSec==null?0:task.cookSec;
        Log.i("Sec",String.valueOf(task.sec));
        mCookingState.setValue(task.state);
        Log.i("State",String.valueOf(task.state));
        notificationIndex.setValue(new ArrayList<>());
        pause.setValue(task.pause);

        if(context!=null){
            Intent intent = new Intent(IntentActions.COOK_START_INTENT);
            intent.putExtra("id",getId());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            if(localBroadcastManager!=null) {
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Enters the rest phase only when a rest duration is set; the rest end is measured from the
     * current seconds count.
     */
    public void startResting(){
        if(tempRecord!=null&&tempRecord.restDuration>0) {
            tempRecord.restStartTime = sec.getValue();
            mCookingState.postValue(4);
        }
    }

    /**
     * An unset pause value counts as not paused and is seeded with false.
     */
    public boolean isPaused() {
        if(pause.getValue()!=null)
            return pause.getValue();
        pause.postValue(false);
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the Bluetooth device, id and RSSI are written, in the order the parcel constructor
     * reads them; cook state, flags and LiveData values are not carried.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(id);
        dest.writeInt(rssi);
    }

    public static final Creator<DiscoveredBluetoothDevice> CREATOR = new Creator<DiscoveredBluetoothDevice>() {
        @Override
        public DiscoveredBluetoothDevice createFromParcel(Parcel in) {
            return new DiscoveredBluetoothDevice(in);
        }

        @Override
        public DiscoveredBluetoothDevice[] newArray(int size) {
            return new DiscoveredBluetoothDevice[size];
        }
    };

    /**
     * Reads in the same order writeToParcel wrote; every LiveData starts without a value.
     */
    private DiscoveredBluetoothDevice(@NonNull final Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        id = in.readString();
        rssi = in.readInt();
    }

    /**
     * A cook reminder: with timeNotice true value is elapsed cook seconds, otherwise a temperature
     * in Celsius.
     */
    public static class cookingNotification{
        public Boolean timeNotice;
        public int value;
        /**
         * True while the reminder may still fire; cleared when the timer task reports it or when
         * alert runs.
         */
        boolean valid;
        public cookingNotification(Boolean timeNotice, int value){
            this.timeNotice = timeNotice;
            this.value = value;
            this.valid = true;
        }

        /**
         * Posts a system notification for this reminder; time and temperature reminders each use
         * one fixed id, so a newer one replaces an older one of the same kind.
         */
        public void alert(String name, Context context) {
            String channel;
            int id;
            if(timeNotice)
                id = Utils.timeRemindID;
            else
                id = Utils.tempReminderID;
            channel = context.getString(R.string.cooking_reminders);
            valid = false;
            // Seconds are formatted in GMT so they show as a duration; 3725 appears as 01:02:05.
            Date date = new Date(1000L*value);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateFormatted = formatter.format(date);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist from Android 8.0 (API 26), so the channel is only
            // created there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("cook_reminder",channel,NotificationManager.IMPORTANCE_HIGH);
                if(notificationManager!=null)
                    notificationManager.createNotificationChannel(notificationChannel);
            }

            int curValue = value;
            String units = "°C";
            if(!timeNotice) {
                // MainActivity.temperatureUnit of 1 selects Fahrenheit.
                boolean fahren = MainActivity.temperatureUnit == 1;
                if (fahren) {
                    units = "°F";
                }
                curValue = value;
                if (fahren) {
                    // Integer arithmetic: 60 °C gives 60*9/5+32 = 140.
                    curValue = curValue * 9 / 5 + 32;
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"cook_reminder")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle(context.getString(timeNotice?R.string.time_reminder:R.string.temperature_reminder))
                    .setContentText(name + " - "
                            +(timeNotice?dateFormatted+" "+ context.getString(R.string.has_passed):
                            context.getString(R.string.temperature_has_reached) + " " + curValue + units));
            NotificationManagerCompat.from(context).notify(id, builder.build());
        }
    }

    /**
     * Runs on the Timer's background thread, which is why it uses postValue rather than setValue.
     */
    public class cookTimerTask extends TimerTask{
        cookTimerTask() {}

        @Override
        public void run() {
            // After a stop clears the record, any tick still queued does nothing.
            if(tempRecord==null)
                return;
            boolean fahren = MainActivity.temperatureUnit == 1;

            // Reaching the target (state 3) is tested in the unit picked by
            // MainActivity.temperatureUnit.
            // Moving between states 1 and 2 uses Celsius with a 5-degree band; for example, with a
            // target of 60 the state becomes 2 at 55 and falls back to 1 below 55.
            if(getCurrent(fahren) >= getTarget(fahren)&&(mCookingState.getValue()==2||mCookingState.getValue()==1)) {
                Log.i("Cook Finish","Curr: " + getCurrent(fahren) + ", Tar: " + getTarget(fahren) + ", Rest: " + tempRecord.restDuration);
                mCookingState.postValue(3);
                tempRecord.cookedSec = tempRecord.sec;
            }else if(getCurrent(false) >= getTarget(false) - nearTargetRange &&mCookingState.getValue() == 1){
                mCookingState.postValue(2);
            }else if(getCurrent(false) < getTarget(false) - nearTargetRange && mCookingState.getValue() == 2){
                mCookingState.postValue(1);
            }else if(mCookingState.getValue() == 4 && tempRecord.sec>=tempRecord.restStartTime+tempRecord.restDuration*60){
                // Rest ends when the seconds count reaches restStartTime plus restDuration
                // minutes; a start at 600 with 5 minutes ends at 900.
                Log.i("State_rest",String.valueOf(tempRecord.restStartTime+tempRecord.restDuration*60));
                Log.i("State_rest",String.valueOf(tempRecord.sec));
                mCookingState.postValue(5);
            }

            // Only indexes are recorded here; observers of notificationIndex raise the actual
            // alerts.
            for(int i = 0; i< noticeList.size(); i++) {
                cookingNotification notification = noticeList.get(i);
                // A temperature reminder fires once current reaches its value; a time reminder
                // fires on the tick where sec equals its value, and only when that value is a
                // multiple of 10.
                if((!notification.timeNotice)&&
                        notification.value <= current && notification.valid){
                    // The list is changed in place and re-posted so observers are told; with no
                    // list (null) the reminder is still disarmed.
                    if(notificationIndex.getValue()!=null){
                        notificationIndex.getValue().add(i);
                        notificationIndex.postValue(notificationIndex.getValue());
                    }
                    notification.valid = false;
                }else if(tempRecord.sec%10 == 0 && notification.timeNotice &&
                        notification.value == tempRecord.sec &&
                        notification.valid){
                    if(notificationIndex.getValue()!=null){
                        notificationIndex.getValue().add(i);
                        notificationIndex.postValue(notificationIndex.getValue());
                    }
                    notification.valid = false;
                }
            }
            // A paused or unset pause value freezes sampling and the seconds count.
            if(pause.getValue()!=null&&!pause.getValue()){
                // A sample is taken every 5 seconds (0, 5, 10 and so on) except while the target
                // is reached.
                if(tempRecord.sec%5 == 0&&mCookingState.getValue()!=null&&mCookingState.getValue()!=3){
                    //Add temp to the list
                    Log.i("RecordDta","time: "+tempRecord.sec+", temp: "+current);
                    // Disconnected time is logged as -1 so the history keeps its 5-second spacing.
                    if(isConnect()) {
                        tempRecord.addData(current, battery);
                    }else{
                        tempRecord.addData(-1, battery);
                    }
                }
                tempRecord.sec++;
                sec.postValue(tempRecord.sec);
            }
        }
    }

    /**
     * Saves the running session for later restoreCooking; returns null when idle, when the state
     * has no value or when no record exists.
     */
    public OnGoingTask generateTasks() {
        if(mCookingState.getValue() == null || (mCookingState.getValue()==0)||tempRecord==null) {
            return null;
        }
        // Each reminder is stored as a Gson JSON string, which includes its valid flag.
        List<String> notificationList = new ArrayList<>();
        for(cookingNotification cookingNotification : noticeList){
            notificationList.add(new Gson().toJson(cookingNotification));
        }
        return new OnGoingTask(id, current, battery,
                    mCookingState.getValue(), tempRecord.id, tempRecord.startDate, tempRecord.temperatureList, tempRecord.batteryList,
                    tempRecord.detailChoices, tempRecord.getTargetTemp(),tempRecord.getFahrenheit(), sec.getValue(),tempRecord.cookedSec,
                    tempRecord.name, notificationList, pause.getValue()!=null?pause.getValue():false
                    ,tempRecord.restStartTime,tempRecord.restDuration);
    }

    /**
     * Called by disconnect after the connection flag is posted false.
     */
    public interface ConnectionListener{
        void onConnectionChanged();
    }

    public Date getPrevRepPacket() {
        return prevRepPacket;
    }

    private long predictCookingTime(int target, ArrayList<Double> x, ArrayList<Double> y){
        return -1;
    }

    /**
     * Sets a flag that nothing in this class clears again.
     */
    public void registered() {
        registered = true;
    }

    public boolean isRegistered(){
        return registered;
    }
}
