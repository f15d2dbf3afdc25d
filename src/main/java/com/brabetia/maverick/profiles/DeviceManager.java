/*
 * Connects to a BLE peripheral through the Nordic BleManager base, finds two characteristics in
 * one service and relays their traffic to DeviceManagerCallbacks. After connecting,
 * isRequiredServiceSupported caches both characteristics in shared fields. initGatt then queues
 * the first reads and the notification enable, and the read, write and notify callbacks forward
 * the bytes. send writes to the test characteristic only while those fields are set, and a
 * disconnect clears them.
 */
package com.brabetia.maverick.profiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

public class DeviceManager extends BleManager<DeviceManagerCallbacks> {


    /**
     * This is the only service isRequiredServiceSupported searches; the two characteristic UUIDs
     * below share its base.
     */
    public final static UUID LBS_UUID_SERVICE_1 = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    public final static UUID LBS_UUID_SERVICE_2 = UUID.fromString("A9010001-2881-1C90-AB4B-E2B6F04EFE63");


    private final static UUID LBS_UUID_TEST_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private final static UUID LBS_UUID_RESULT_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * These are set during service discovery and nulled on disconnect; send treats a null test
     * characteristic as "not connected".
     */
    private BluetoothGattCharacteristic mTestCharacteristic, mResultCharacteristic;

    public DeviceManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // push inserts at the head, so from the head the deque runs enable-notifications, then
            // the result read, then the test read, which is the reverse of the source order.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.push(Request.newReadRequest(mTestCharacteristic));
            requests.push(Request.newReadRequest(mResultCharacteristic));
            requests.push(Request.newEnableNotificationsRequest(mResultCharacteristic));
            return requests;
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // If this service is missing, the fields keep their current values, which are null
            // after a disconnect.
            final BluetoothGattService service = gatt.getService(LBS_UUID_SERVICE_1);
            if (service != null) {
                mResultCharacteristic = service.getCharacteristic(LBS_UUID_RESULT_CHAR);
                mTestCharacteristic = service.getCharacteristic(LBS_UUID_TEST_CHAR);
            }

            boolean writeRequest = false;
            if (mTestCharacteristic != null) {
                final int rxProperties = mTestCharacteristic.getProperties();
                // This requires write-with-response. Properties of 4 (PROPERTY_WRITE_NO_RESPONSE
                // alone) give false, while 8 or 12 give true.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            // A false result means the base manager treats the device as unsupported, and
            // initGatt's requests depend on both fields being non-null.
            return mResultCharacteristic != null && mTestCharacteristic != null && writeRequest;
        }

        @Override
        protected void onDeviceDisconnected() {
            mResultCharacteristic = null;
            mTestCharacteristic = null;
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            // This is an identity comparison against the cached objects, so any characteristic
            // other than the test one reaches onDataReceived, not only the result characteristic.
            if (characteristic == mTestCharacteristic) {
                log(10, "TEST CHAR - data read");
            } else {
                log(10, "RESULT CHAR - data read");
                callbacks.onDataReceived(data);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (characteristic == mTestCharacteristic) {
                log(10, "TEST CHAR - data write");
                // The bytes are the characteristic's stored value, which send sets just before it
                // enqueues the write.
                callbacks.onDataSent(data);
            } else {
                log(10, "RESULT CHAR - data write");

            }
        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (characteristic == mTestCharacteristic) {
                log(10, "TEST CHAR - data notified");
            } else {
                log(10, "RESULT CHAR - data notified");

                // Notifications and reads of the result characteristic both arrive through
                // onDataReceived, so the listener cannot tell them apart.
                callbacks.onDataReceived(data);
            }
        }
    };

    /**
     * This defers to the base class default.
     */
    @Override
    protected boolean shouldAutoConnect() {
        // If you want to connect to the device using autoConnect flag = true, return true here.
        // Read the documentation of this method.
        return super.shouldAutoConnect();
    }

    /**
     * Writes the given bytes to the test characteristic; onDataSent follows once the write is done.
     *
     * @param data the instruction as a byte array.
     */

    public void send(final byte[] data) {
        // Are we connected?
        if (mTestCharacteristic == null) {
            return;
        }

        // Storing the data on the characteristic object lets getValue in onCharacteristicWrite
        // return the bytes that were sent.
        mTestCharacteristic.setValue(data);
        // enqueue adds the write to the manager's request queue, so send returns before the write
        // completes, and onDataSent signals completion later.
        writeCharacteristic(mTestCharacteristic, data).enqueue();
        log(15, "WRITE to TEST CHAR ");

    }
}
