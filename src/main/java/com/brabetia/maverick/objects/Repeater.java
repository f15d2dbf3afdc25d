/*
 * Tracks one repeater's status (probe charging, external power, battery level, repeat mode) and
 * whether it is still in contact. Updates arrive as raw byte packets or as RepeaterMessage
 * objects. Each update that is not rejected restarts a 10-second CountDownTimer; if the timer runs
 * out, disconnect sets the connection LiveData to false and notifies the ConnectionListener. Both
 * paths reject out-of-range values, ignore input for 2.5 s after a rejection, raise rate-limited
 * low-battery callbacks and record in invalid whether anything changed.
 */
package com.brabetia.maverick.objects;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.brabetia.maverick.ServerClient.RepeaterMessage;

import java.util.Date;

public class Repeater {
    private String name;
    private String address = "";
    private int battery = 101;
    private boolean isChargingProbe = true;
    private boolean isPowered = false;
    private boolean isRepeat = true;
    /**
     * Posted to true at construction. postValue is asynchronous, so getValue may still be null
     * when the first update arrives, and the update methods treat that as not yet connected.
     */
    private MutableLiveData<Boolean> connectionSate = new MutableLiveData<>();
    public static final int timeout = 10;
    private CountDownTimer countDownTimer;
    private boolean lowBattery = false;
    private static final int lowBatteryRateLimit = 1;
    private Date lastLowBattery;
    public static final float forget = 0.2f;
    /**
     * Any message sent here runs setCountDownTimer; the constructors use it to start the
     * inactivity timer once the main looper handles the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setCountDownTimer();
        }
    };
    /**
     * Starts at construction time, so updates in the first 2.5 s after creation are ignored too;
     * null means no ignore window is active.
     */
    private Date corruptTime = new Date();
    /**
     * True when the last accepted update changed a field or restored the connection; cleared only
     * by validate.
     */
    private boolean invalid = true;

    public Repeater(String address) {
        this.name = "";
        this.address = address;
        this.connectionSate.postValue(true);
        mHandler.obtainMessage().sendToTarget();
    }

    public Repeater(String name, int battery, boolean isChargingProbe, boolean isPowered, boolean isRepeat, String address) {
        this.name = name;
        if(address == null){
            this.address = "";
        } else {
            this.address = address;
        }
        this.battery = battery;
        this.isChargingProbe = isChargingProbe;
        this.isPowered = isPowered;
        this.isRepeat = isRepeat;
        this.connectionSate.postValue(true);
        mHandler.obtainMessage().sendToTarget();
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean setData(byte[] data){
        // Packets shorter than 12 bytes are rejected outright. A packet whose byte 6 is not 0x44
        // changes no field, but it still restarts the timer and can restore the connection below.
        if(data.length < 12) return false;
        boolean flag = false;
        if(data[6] == 0x44) {
            // bytes 7-10: charging probe, powered, battery level, repeat mode
            if (data[9] > 100 || data[9] < 0 || data[7] > 1 || data[8] > 1) {
                corruptTime = new Date();
                return false;
            }
            // ignore data for 2.5 s after a corrupt packet or a power loss
            if(corruptTime!=null){
                // If a packet is corrupt at t, a packet at t+1000 ms gives diff 1000 and is
                // dropped, while one at t+3000 ms clears corruptTime and is parsed.
                long diff = new Date().getTime() - corruptTime.getTime();
                Log.i("Repeater", String.valueOf(diff));
                if(diff > 0 && diff < 2500){
                    return false;
                } else{
                    corruptTime = null;
                }
            }
            boolean chargingProbe = data[7] == 1;
            boolean powered = data[8] == 1;
            int battery = data[9];
            // Repeat mode is on only when byte 10 equals 8.
            boolean repeat = data[10] == 8;

            if(chargingProbe!=isChargingProbe) {
                isChargingProbe = chargingProbe;
                flag = true;
            }
            if(powered != isPowered){
                // Losing power opens the ignore window, but this packet's own values are still
                // applied.
                if(!powered) corruptTime = new Date();
                isPowered = powered;
                flag = true;
            }
            if(battery != this.battery){
                this.battery = battery;
                flag = true;
            }
            // Low battery means running unpowered at 10 or less. In this path the listener is
            // called both on entering and on leaving the state, and getLowBattery tells the two
            // apart.
            boolean lowCurrent = !isPowered && this.battery <= 10;
            if (lowBattery && !lowCurrent) {
                lowBattery = false;
                if(connectionListener != null) {
                    connectionListener.onLowBattery();
                }
            } else if (!lowBattery && lowCurrent) {
                // Entering is limited to once a minute after the last alert. With an alert at t, a
                // clear at t+20 s and low again at t+40 s, the gap of 40000 ms is under 60000, so
                // lowBattery stays false until a low packet comes after t+60 s.
                if (lastLowBattery != null && new Date().getTime() - lastLowBattery.getTime() > lowBatteryRateLimit * 1000 * 60) {
                    lowBattery = true;
                    lastLowBattery = new Date();
                    if(connectionListener != null) {
                        connectionListener.onLowBattery();
                    }

                } else if (lastLowBattery == null) {
                    lowBattery = true;
                    lastLowBattery = new Date();
                    if(connectionListener != null) {
                        connectionListener.onLowBattery();
                    }
                }
            }
            if(repeat != isRepeat) {
                isRepeat = repeat;
                flag = true;
            }
        }
        // cancel then start rewinds the timer to a full 10 s. Before setCountDownTimer has run the
        // timer is null and nothing restarts.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer.start();
        }
        // A connection that was false or not yet set is restored and always counts as a change;
        // only when already connected does the result depend on flag.
        boolean changed = true;
        if(connectionSate.getValue() != null){
            if(!connectionSate.getValue()) {
                connectionSate.postValue(true);
            } else {
                changed = flag;
            }
        } else {
            connectionSate.postValue(true);
        }
        invalid = changed;
        return changed;
    }

    public boolean setData(RepeaterMessage message){
        // Same rules as the byte path on decoded fields, but only the battery range is checked,
        // and power loss opens no ignore window.
        if(message.battery > 100 || message.battery < 0){
            corruptTime = new Date();
            return false;
        }
        if(corruptTime!=null){
            long diff = new Date().getTime() - corruptTime.getTime();
            Log.i("Repeater", String.valueOf(diff));
            if(diff > 0 && diff < 2500){
                return false;
            } else{
                corruptTime = null;
            }
        }
        boolean chargingProbe = message.isChargingProbe;
        boolean powered = message.isPowered;
        int battery = message.battery;
        boolean repeat = message.isRepeat;
        boolean flag = false;

        if(chargingProbe!=isChargingProbe) {
            isChargingProbe = chargingProbe;
            flag = true;
        }
        if(powered != isPowered){
            isPowered = powered;
            flag = true;
        }
        // Here low battery is re-evaluated only when the battery value changes, and leaving the
        // state does not call the listener.
        if(battery != this.battery){
            this.battery = battery;
            boolean lowCurrent = !isPowered && this.battery <= 10;
            if (lowBattery && !lowCurrent) {
                lowBattery = false;
            } else if (!lowBattery && lowCurrent) {
                if (lastLowBattery != null && new Date().getTime() - lastLowBattery.getTime() > lowBatteryRateLimit * 1000 * 60) {
                    lowBattery = true;
                    lastLowBattery = new Date();
                    if(connectionListener != null) {
                        connectionListener.onLowBattery();
                    }
                } else if (lastLowBattery == null) {
                    lowBattery = true;
                    lastLowBattery = new Date();
                    if(connectionListener != null) {
                        connectionListener.onLowBattery();
                    }
                }
            }
            flag = true;
        }
        if(repeat != isRepeat) {
            isRepeat = repeat;
            flag = true;
        }
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer.start();
        }
        boolean changed = true;
        if(connectionSate.getValue() != null){
            if(!connectionSate.getValue()) {
                connectionSate.postValue(true);
            } else {
                changed = flag;
            }
        } else {
            connectionSate.postValue(true);
        }
        invalid = changed;
        return changed;
    }

    public void validate(){
        invalid = false;
    }

    public boolean invalid() {
        return invalid;
    }

    /**
     * On a matching address, restarts the timer and restores the connection without touching any
     * status field; the argument is dereferenced, so it must be non-null.
     */
    public void refreshTimer(String address){
        if(this.address != null && address.equals(this.address)){
            if(countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer.start();
            }
            if(connectionSate.getValue() != null){
                if(!connectionSate.getValue()) connectionSate.postValue(true);
            } else {
                connectionSate.postValue(true);
            }
            Log.i("ECRange", "refreshTimer: " + this.name);
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isChargingProbe() {
        return isChargingProbe;
    }

    public boolean isPowered() {
        return isPowered;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public boolean getLowBattery() {
        return lowBattery;
    }

    public MutableLiveData<Boolean> getConnectionSate() {
        return connectionSate;
    }

    private void setCountDownTimer(){
        // Creating the CountDownTimer on the main looper makes its onFinish run on the main
        // thread, which disconnect needs for LiveData.setValue. Later calls reuse and restart the
        // existing timer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(countDownTimer == null){
                    Log.i("ECRange", "New CountDownTimer" );
                    countDownTimer = new CountDownTimer(10000,1000) {
                        @Override
                        public void onTick(long l) {
                            Log.i("ECRange", "CountDownTimer onTick");
                        }

                        @Override
                        public void onFinish() {
                            disconnect();
                        }
                    };
                } else {
                    countDownTimer.cancel();
                }
                countDownTimer.start();
            }
        });
    }


    public boolean isLowBattery() {
        return lowBattery;
    }

    public void disconnect(){
        Log.i("ECRange", "disconnect");
        // setValue takes effect at once, unlike postValue, so the listener already reads false.
        connectionSate.setValue(false);
        if (this.connectionListener != null) this.connectionListener.onConnectionChanged();
        if(countDownTimer!=null) this.countDownTimer.cancel();
    }



    /**
     * Cancels the timer without changing the connection state, so no disconnect follows.
     */
    public void stop(){
        if(this.countDownTimer!=null) countDownTimer.cancel();
    }
    private ConnectionListener connectionListener;
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public boolean isListenerNull(){
        return connectionListener == null;
    }

    /**
     * onConnectionChanged is called only from disconnect, and onLowBattery only from the
     * low-battery transitions in setData.
     */
    public interface ConnectionListener {
        void onConnectionChanged();
        void onLowBattery();
    }



}
