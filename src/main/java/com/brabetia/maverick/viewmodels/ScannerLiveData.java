/*
 * Keeps the live lists of discovered temperature probes and repeaters, together with Bluetooth,
 * location and scanning flags, and publishes the whole object as its own LiveData value after each
 * change. Bluetooth scan results enter through deviceDiscovered, and Wi-Fi messages enter through
 * messageFromWifi and repeaterMessageFromWifi. These paths look up entries by id, name or address
 * under the list lock, then either insert a new entry or update the existing one. Each update
 * records which position was added or changed in one-shot index fields. Observers read those
 * fields once through the get...Index methods, which clear them as they read.
 */
package com.brabetia.maverick.viewmodels;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;

import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.ServerClient.ProbeMessage;
import com.brabetia.maverick.ServerClient.RepeaterMessage;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.objects.Repeater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Every postValue call delivers this same object, so observers read the current state through the
 * getters. Several posts made before the main thread runs arrive as one change, and index fields
 * overwritten in between are seen only in their last state.
 */
public class ScannerLiveData extends LiveData<ScannerLiveData> {
    /**
     * Both lists are synchronized wrappers, so single calls are atomic. A lookup followed by an
     * insert, or any iteration, must hold the list's own monitor, as the synchronized blocks below
     * do.
     */
    private final List<DiscoveredBluetoothDevice> mDevices = Collections.synchronizedList(new ArrayList<>());
    private final List<Repeater> mRepeaters = Collections.synchronizedList(new ArrayList<>());
    /**
     * The five Integer index fields are one-shot markers. Update paths set them, the matching
     * getter returns the value and resets it to null, and null means nothing new since the last
     * read.
     */
    private Integer mUpdatedDeviceIndex;
    private Integer mRepeaterUpdatedDeviceIndex;
    private Integer mFirstMatchDeviceIndex;
    private Integer mNewAddedDeviceIndex;
    private Integer mRepeaterNewAddedDeviceIndex;
    /**
     * Counts every entry ever created, probe or repeater, from both Bluetooth and Wi-Fi paths. It
     * only ever increments, so it is not reduced when entries are removed as duplicates.
     */
    private final AtomicInteger numberConnected = new AtomicInteger();

    private boolean mScanningStarted = false;

    private boolean mBluetoothEnabled;
    private boolean mLocationEnabled;

    ScannerLiveData(final boolean bluetoothEnabled, final boolean locationEnabled) {
        this.mBluetoothEnabled = bluetoothEnabled;
        this.mLocationEnabled = locationEnabled;
        // Posts the initial state so observers receive a value even before any scan starts.
        postValue(this);
    }

    void refresh() {
        postValue(this);
    }

    /**
     * Clears only the probe indices; the two repeater index fields keep their values.
     */
    void clearRecord(){

        mUpdatedDeviceIndex = null;
        mFirstMatchDeviceIndex = null;
        mNewAddedDeviceIndex = null;
    }

    void scanningStarted() {
        mScanningStarted = true;
        postValue(this);
    }

    void scanningStopped() {
        mScanningStarted = false;
        postValue(this);
    }

    void bluetoothEnabled() {
        Log.i("LiveData","bluetoothEnabled");

        mBluetoothEnabled = true;
        postValue(this);
    }

    /**
     * Besides clearing the probe indices, disconnects every probe that reports itself connected
     * before posting, so observers see Bluetooth off with no live connections left.
     */
    void bluetoothDisabled() {
        mBluetoothEnabled = false;
        mUpdatedDeviceIndex = null;
        mFirstMatchDeviceIndex = null;
        mNewAddedDeviceIndex = null;
        for(DiscoveredBluetoothDevice device:mDevices) {
            if(device.isConnect()){
                device.disconnect();
            }
        }
        postValue(this);
    }

    public void setLocationEnabled(final boolean locationEnabled) {
        this.mLocationEnabled = locationEnabled;
        postValue(this);
    }

    /**
     * Names starting with the probe prefix are tested first, so a name matching both patterns is
     * handled as a probe. Other names are checked for the repeater prefix anywhere in the string,
     * and anything else is ignored without a post.
     */
    void deviceDiscovered(final ScanResult result, final Context context) {

        final String name = result.getScanRecord().getDeviceName().trim();
        if(name.startsWith(MainActivity.FILTER_BY_NAME_PREFIX)){
            DiscoveredBluetoothDevice device = handleProbeList(name, result, context);
            // Gives up when the advertisement has no manufacturer data or the probe list returned
            // no device, so no post happens for such results.
            if(result.getScanRecord().getManufacturerSpecificData().size()==0 || device==null)
            {
                return;
            }

            // Only the first manufacturer entry in the SparseArray is read; any further company
            // ids in the advertisement are ignored.
            final int manufactureId = result.getScanRecord().getManufacturerSpecificData().keyAt(0);
            byte[] manufactureBuffer = result.getScanRecord().getManufacturerSpecificData(manufactureId);
            // The state byte sits at offset 10, so buffers of 10 bytes or fewer skip the repeater
            // check. The post below still happens, and the probe update made by handleProbeList is
            // still published.
            if (manufactureBuffer != null && manufactureBuffer.length > 10) {
                byte readState = manufactureBuffer[10];
                // Bit 3 of the state byte marks a probe relayed through a repeater
                if((readState&0b1000)==0b1000) {
                    // The address is passed with no name or data, so handleRepeaterList either
                    // refreshes the timer of a repeater matched by address or adds a bare Repeater
                    // for it.
                    handleRepeaterList(result.getDevice().getAddress(),null,null);
                    if(device!=null) {
                        device.setRepeaterAdress(result.getDevice().getAddress());
                    }
                }
            }
            postValue(this);
        }else if (name.contains(MainActivity.FILTER_BY_NAME_PREFIX_REPEATER)) {
            if(result.getScanRecord().getManufacturerSpecificData().size()==0)
            {
                return;
            }

            final int manufactureId = result.getScanRecord().getManufacturerSpecificData().keyAt(0);
            byte[] manufactureBuffer = result.getScanRecord().getManufacturerSpecificData(manufactureId);
            // The raw manufacturer buffer is passed as repeater data and may be null if the lookup
            // by key finds nothing.
            handleRepeaterList(result.getDevice().getAddress(), name,manufactureBuffer);
            postValue(this);
        }
    }

    /**
     * Looks up a probe by trimmed advertised name under the mDevices lock, then either creates and
     * inserts it or refreshes its scan result, RSSI and temperature/battery bytes. It returns the
     * probe either way, or null when the advertisement carries no manufacturer data.
     */
    private DiscoveredBluetoothDevice handleProbeList(String name, ScanResult result, Context context) {
        DiscoveredBluetoothDevice device=null;
        if(result.getScanRecord().getManufacturerSpecificData().size()==0)
        {
            return null;
        }

        final SparseArray<byte[]> manufactureData = result.getScanRecord().getManufacturerSpecificData();
        int index = 0;
        final int manufactureId = manufactureData.keyAt(0);
        byte[] manufactureBuffer = result.getScanRecord().getManufacturerSpecificData(manufactureId);

        synchronized (mDevices) {
            // `size` is taken under the lock, so a probe added by another thread is searched too.
            final int size = mDevices.size();
            int i;
            for (i = 0; i < size; i++) {
                if (mDevices.get(i).getId().equals(name)) {
                    break;
                }
            }
            // The loop exhausted the list without a match. For example, with 3 probes and no
            // match, i ends at 3.
            if (i == size) {
                numberConnected.incrementAndGet();
                device = new DiscoveredBluetoothDevice(result, context);
                device.setRssi(result.getRssi());
                Log.i("Probe","Name: "+name+", Data: "+ Arrays.toString(manufactureBuffer) +", Length: "+manufactureBuffer.length);
                device.setTempAndBat(result.getScanRecord().getManufacturerSpecificData(manufactureId));
                // Favourites go to the front, so the new index stays 0. Others are appended at i,
                // which equals the old size, so with 3 existing probes the new index is 3.
                if (device.isFavourite()) {
                    mDevices.add(0, device);
                } else {
                    mDevices.add(device);
                    index = i;
                }
                mNewAddedDeviceIndex = index;
                if (mFirstMatchDeviceIndex == null)
                    mFirstMatchDeviceIndex = mNewAddedDeviceIndex;
                // A new insertion shifts positions, so any pending update index is dropped in
                // favour of the new-item index.
                mUpdatedDeviceIndex = null;
            } else {
                // An existing probe keeps its position; only its data changes, and its index is
                // reported as updated.
                device = mDevices.get(i);
                device.setDevice(result);
                device.setRssi(result.getRssi());
                Log.i("Probe", "Name: " + name + ", Data: " + Arrays.toString(manufactureBuffer) + ", Length: " + manufactureBuffer.length);
                device.setTempAndBat(result.getScanRecord().getManufacturerSpecificData(manufactureId));
                mNewAddedDeviceIndex = null;
                mUpdatedDeviceIndex = i;
            }
        }
        return device;
    }

    /**
     * Finds repeaters whose name or address matches, removes all matches but the first, and then
     * updates that one or appends a new Repeater. A null name or address never matches, because
     * equals(null) is false.
     */
    private void handleRepeaterList(String address, String name, byte[] manufactureBuffer) {
        int i;
        Repeater repeater = null;
        boolean nameEmpty = ((name == null) || (name.equals("")));
        boolean addressEmpty = ((address == null) || (address.equals("")));
        // A call with neither a name nor an address is treated as a request to refresh the timer
        // of every known repeater.
        if(nameEmpty && addressEmpty) {
            synchronized (mRepeaters) {
                for (Repeater repeaternew : mRepeaters) {
                    repeaternew.refreshTimer(repeaternew.getAddress());
                }
            }
            return;
        }
        synchronized (mRepeaters) {
            final int size = mRepeaters.size();
            ArrayList<Integer> list = new ArrayList<>();
            for (i = 0; i < size; i++) {
                if (mRepeaters.get(i).getName().equals(name) || mRepeaters.get(i).getAddress().equals(address)) {
                    Log.i("ECRangeNew","Found");
                    list.add(i);
                }
            }
            // index stays equal to size when nothing matched, and that value is used below as the
            // signal to insert.
            int index = size;
            if(!list.isEmpty())
                index = list.get(0);
            // Drop duplicate entries, keeping only the first match
            if(list.size()>1)
            {
                // Removes from the highest position down so the lower positions in the list stay
                // valid. For example, with matches at 1, 3 and 4 it removes 4, then 3, and keeps
                // 1, which is still the kept index.
                for(int q=list.size()-1;q>0;q--) {
                    if (list.get(q) < size) {
                        if (list.get(q) < mRepeaters.size()) {
                            mRepeaters.get(list.get(q)).stop();
                        }
                        mRepeaters.remove((int) list.get(q));
                    }
                }
            }
            if (index == size) {
                // A repeater is only created when an address is known; a name alone with no match
                // adds nothing.
                if (!addressEmpty){
                    numberConnected.incrementAndGet();
                    repeater = new Repeater(address);
                    if (!nameEmpty)
                        repeater.setName(name);
                    if (manufactureBuffer != null) {
                        repeater.setData(manufactureBuffer);
                    }
                    mRepeaters.add(repeater);
                    mRepeaterNewAddedDeviceIndex = index;
                    mRepeaterUpdatedDeviceIndex = null;
                }
            } else {
                repeater = mRepeaters.get(index);
                if(!addressEmpty)
                    repeater.setAddress(address);
                if(!nameEmpty)
                    repeater.setName(name);

                // New data marks the entry as updated. A call without data only refreshes its
                // timer and reports no index change.
                if(manufactureBuffer != null) {
                    repeater.setData(manufactureBuffer);
                    mRepeaterNewAddedDeviceIndex = null;
                    mRepeaterUpdatedDeviceIndex = index;
                }else{
                    repeater.refreshTimer(address);
                    mRepeaterNewAddedDeviceIndex = null;
                    mRepeaterUpdatedDeviceIndex = null;
                }
            }
        }
    }

    /**
     * Wi-Fi counterpart of handleProbeList: matches the probe by trimmed message id, creating it
     * from the message or updating it. Insert positions and the one-shot indices follow the same
     * rules as the Bluetooth path.
     */
    public void messageFromWifi(ProbeMessage message, Context context) {
        DiscoveredBluetoothDevice device=null;
        String name = message.id;
        name = name.trim();

        int index;
        int i;
        // Lookup and insert share one lock, so a scan thread cannot add the same probe in between.
        synchronized (mDevices) {
            final int size = mDevices.size();
            index = 0;
            for (i = 0; i < size; i++) {
                if (mDevices.get(i).getId().equals(name)) {
                    break;
                }
            }
            if (i == size) {
                numberConnected.incrementAndGet();
                device = new DiscoveredBluetoothDevice(message,context);
                device.setTempAndBat(message.current,message.battery);
                device.setThisPacket(new Date(message.time));
                if (device.isFavourite()) {
                    mDevices.add(0, device);
                } else {
                    mDevices.add(device);
                    index = i;
                }
                mNewAddedDeviceIndex = index;
                if (mFirstMatchDeviceIndex == null)
                    mFirstMatchDeviceIndex = mNewAddedDeviceIndex;
                mUpdatedDeviceIndex = null;
            } else {
                device = mDevices.get(i);
                // Readings are applied only when the message time is later than the stored packet
                // time, so an older or equal message leaves the probe unchanged but still marks
                // its index as updated.
                if(device.getThisPacket().before(new Date(message.time))){
                    device.setTempAndBat(message.current,message.battery);
                    device.setThisPacket(new Date(message.time));
                    device.setWifi(true);
                    device.setRepeater(message.isRepeater);
                }
                mNewAddedDeviceIndex = null;
                mUpdatedDeviceIndex = i;
            }
        }
        // Links the probe's repeater by address through handleRepeaterList, outside the mDevices
        // lock; an empty or null repeater address is skipped.
        if(message.isRepeater){
            if(message.repeaterAdress!=null && !message.repeaterAdress.equals("")) {
                handleRepeaterList(message.repeaterAdress, null, null);
            }
        }
        // The post happens only when the device's invalid() returns true; otherwise the index
        // changes made above stay unpublished until a later post.
        if(device.invalid())
            postValue(this);
    }

    /**
     * Matches a repeater by message id against the name, or by message address. A new one is
     * always posted. An existing one is posted only when its setData reports a change; otherwise
     * both repeater indices are cleared so no stale marker is left.
     */
    public void repeaterMessageFromWifi(RepeaterMessage message, Context context) {
        Repeater repeater=null;
        boolean isUpdated = true;
        synchronized (mRepeaters) {
            final int size = mRepeaters.size();
            int i;
            for (i = 0; i < size; i++) {
                if (mRepeaters.get(i).getName().equals(message.id) || mRepeaters.get(i).getAddress().equals(message.address)) {
                    break;
                }
            }
            if (i == size) {
                numberConnected.incrementAndGet();
                repeater = new Repeater(message.id, message.battery, message.isChargingProbe, message.isPowered, message.isRepeat, message.address);
                mRepeaters.add(repeater);
                mRepeaterNewAddedDeviceIndex = i;
                mRepeaterUpdatedDeviceIndex = null;
            } else {
                repeater = mRepeaters.get(i);
                isUpdated = repeater.setData(message);
                mRepeaterNewAddedDeviceIndex = null;
                mRepeaterUpdatedDeviceIndex = i;
            }
            if(isUpdated) {
                postValue(this);
            }else{
                mRepeaterNewAddedDeviceIndex = null;
                mRepeaterUpdatedDeviceIndex = null;
            }
        }
    }

    /**
     * Clears the Wi-Fi flag on every probe while holding the list lock, then posts once.
     */
    public void endWifiConnect() {
        synchronized (mDevices) {
            for(DiscoveredBluetoothDevice device:mDevices){
                device.setWifi(false);
            }
        }
        postValue(this);
    }

    /**
     * Returns the live synchronized list, not a copy; callers iterating it must synchronize on it.
     */
    public List<DiscoveredBluetoothDevice> getDevices() {
        return mDevices;
    }

    public List<Repeater> getRepeaters() {
        return mRepeaters;
    }

    /**
     * Read-and-clear: a second call without an update in between returns null.
     */
    Integer getUpdatedDeviceIndex() {
        final Integer i = mUpdatedDeviceIndex;
        mUpdatedDeviceIndex = null;
        return i;
    }

    Integer getRepeaterUpdatedDeviceIndex() {
        final Integer i = mRepeaterUpdatedDeviceIndex;
        mRepeaterUpdatedDeviceIndex = null;
        return i;
    }

    /**
     * Holds the index of the first probe added since this was last read, because later insertions
     * do not overwrite it.
     */
    public Integer getFirstMatchDeviceIndex() {
        final Integer i = mFirstMatchDeviceIndex;
        mFirstMatchDeviceIndex = null;
        return i;
    }

    Integer getNewAddedDeviceIndex() {
        final Integer i = mNewAddedDeviceIndex;
        mNewAddedDeviceIndex = null;
        return i;
    }

    Integer getRepeaterNewAddedDeviceIndex() {
        final Integer i = mRepeaterNewAddedDeviceIndex;
        mRepeaterNewAddedDeviceIndex = null;
        return i;
    }

    /**
     * Total of entries created so far across both lists, not the number currently listed or
     * connected.
     */
    public int getNumberConnected(){
        return numberConnected.get();
    }

    public boolean isEmpty() {
        return mDevices.isEmpty();
    }

    /**
     * Walks the list without taking its lock, comparing the given id to each probe's id; the id
     * must be non-null.
     */
    public boolean isProbeExist(String id) {
        for(DiscoveredBluetoothDevice device:mDevices){
            if(id.equals(device.getId())){
                return true;
            }
        }
        return false;
    }

    public boolean isScanning() {
        return mScanningStarted;
    }

    public boolean isBluetoothEnabled() {
        Log.i("LiveData","isBluetoothEnabled");
        return mBluetoothEnabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }
}
