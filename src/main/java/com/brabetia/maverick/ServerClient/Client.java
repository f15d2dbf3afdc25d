/*
 * Keeps one TCP link to a server found on the local network and passes the server's lines to the
 * BLE scanner state. The constructor starts listening for UDP announcements, and each host found
 * goes to startClient, which runs ConnectRunnable on its own thread while the state is SCANNING.
 * That thread opens the socket, starts ListenRunnable to read lines, sends the device name and
 * starts the ping loop, whose later runs come through mHandler. The connected LiveData gates most
 * steps: endConnection, a failed ping check or a closed stream return it to DISCONNECTED, and
 * startScanning moves it back to SCANNING.
 */
package com.brabetia.maverick.ServerClient;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.Services.ECPInBLEService;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds a server through IPBroadcast, connects over TCP on port 8082 and sends the device name. It
 * then pings every three seconds and ends the connection if the server sent no "ping" during the
 * last five pings.
 */
public class Client {
    private static final int PERIOD_SEC_PING = 3;

    /**
     * These are boxed Integer values, so the code compares them with equals.
     */
    public static final Integer DISCONNECTED = 0, SCANNING = 1, CONNECTED = 2, TIMEOUT = 3;

    private Socket socket;
    private BufferedReader input;
    private Thread listenThread;

    private PrintWriter output;
    private String name;

    private String serverIp;
    private Thread connectThread = null;

    /**
     * LiveData requires setValue, used in the constructor and startScanning, to run on the main
     * thread. Worker threads use postValue, which is applied later, so a read just after postValue
     * can still see the old state.
     */
    private MutableLiveData<Integer> connected = new MutableLiveData<>();
    /**
     * Set true at connect and on each "ping" line from the server, and cleared by checkPing.
     */
    private boolean pingReceived = false;
    private String clientName, TAG = "Client";
    Future longRunningTaskFuture;

    /**
     * Each run sends one ping and counts it. For example, runs 1 to 4 only ping, while run 5
     * pings, calls checkPing and resets count to 0. The finally block re-posts the runnable in
     * 3000 ms unless the state reads DISCONNECTED.
     */
    private Runnable mStatusChecker = new Runnable() {
        int count = 0;

        @Override
        public void run() {
            try {
                ping();
                count++;
                // every fifth ping, verify that a ping answer arrived
                if (count % 5 == 0){
                    checkPing();
                    count = 0;
                }
            } finally {

                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                if (connected.getValue() != null && !connected.getValue().equals(DISCONNECTED)) {
                    mHandler.postDelayed(mStatusChecker, 3000);
                }
            }
        }
    };
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Handler mHandler;

    private IPBroadcast ipBroadcast;
    private DisconnectHandler disconnectHandler;
    private ConnectHandler connectHandler;
    ECPInBLEService ecpInBLEService;

    public Client(Context context, DisconnectHandler disconnectHandler, ConnectHandler connectHandler) {
        connected.setValue(SCANNING);
        clientName = Build.MANUFACTURER + " " + Build.MODEL;
        // new Handler() binds to the looper of the thread that runs the constructor, so every ping
        // run after the first is posted there.
        mHandler = new Handler();

        // Each announcement passes the sender's address to startClient. Repeats are dropped there
        // unless the state is SCANNING and no connect thread is alive.
        ipBroadcast = new IPBroadcast(context.getApplicationContext(), new IPBroadcast.ClientListsener() {
            @Override
            public void onServerFound(String host) {
                startClient(host, clientName);
            }
        });

        ipBroadcast.startReceiveBroadcast();
        this.disconnectHandler = disconnectHandler;
        this.connectHandler = connectHandler;
        // The context must be an ECPInBLEService, or this cast throws ClassCastException. Its
        // scanner view model receives the data read from the socket.
        ecpInBLEService = (ECPInBLEService) context;
    }

    /**
     * Starts a connect thread only while the state is SCANNING and no earlier connect thread is
     * still running, since that thread only posts CONNECTED. A null or empty ip is ignored.
     */
    public void startClient(String ip, String name) {
        serverIp = ip;
        this.name = name;
        if ((serverIp != null) &&
                (!serverIp.equals(""))) {
            if (connected.getValue() != null &&
                    connected.getValue().equals(SCANNING) &&
                    (connectThread == null || !connectThread.isAlive())) {
                connectThread = new Thread(new ConnectRunnable());
                connectThread.start();
            }
        }
    }

    public String getServerIp() {
        return serverIp;
    }

    public MutableLiveData<Integer> getConnected() {
        return connected;
    }

    /**
     * Posts DISCONNECTED and closes the socket without calling the disconnect handler. Closing the
     * socket makes a readLine blocked in ListenRunnable throw, which an interrupt alone would not
     * do.
     */
    public void setDisconnected() {
        connected.postValue(DISCONNECTED);
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (listenThread != null) {
            listenThread.interrupt();
            listenThread = null;
        }
    }

    /**
     * Stops the ping loop. It reports DISCONNECTED and calls the handler only when the state
     * changes from another value or from no value, so once the posted value has landed, repeat
     * calls from the listener, the ping check and callers notify only once.
     */
    public void endConnection() {
        Log.i(TAG, "Socket endConnection");
        stopRepeatingTask();
        try {
            if (connected.getValue() != null) {
                if (!connected.getValue().equals(DISCONNECTED)) {
                    connected.postValue(DISCONNECTED);
                    if (disconnectHandler != null) {
                        disconnectHandler.onDisconnected();
                    }
                }
            } else {
                connected.postValue(DISCONNECTED);
                if (disconnectHandler != null) {
                    disconnectHandler.onDisconnected();
                }
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (listenThread != null) {
                listenThread.interrupt();
                listenThread = null;
            }
            // Removes the ping loop again in case it re-posted itself while the state still read
            // as not DISCONNECTED.
            stopRepeatingTask();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes listening only from DISCONNECTED. Because it uses setValue, it must be called on the
     * main thread.
     */
    public void startScanning() {
        if (ipBroadcast != null) {
            if (connected.getValue() != null &&
                    connected.getValue().equals(DISCONNECTED)) {
                connected.setValue(SCANNING);
                ipBroadcast.startReceiveBroadcast();
            }
        }
    }

    /**
     * Stops listening if the state is still scanning, then drops any connection without calling
     * the disconnect handler.
     */
    public void stopScanning() {
        Log.i(TAG, "stopScanning");
        if (ipBroadcast != null) {
            if (connected.getValue() != null &&
                    connected.getValue().equals(SCANNING)) {
                ipBroadcast.stopReceiveBroadcast();
            }
        }
        setDisconnected();
        stopRepeatingTask();
    }

    /**
     * Sends "-1" on a new thread. sendName refuses that text, so only this method sends it, and
     * ListenRunnable ignores "-1" lines that come from the server.
     */
    public void callForDisconnect() {
        new Thread(new SendRunnable("-1")).start();
    }

    /**
     * Null, empty and "-1" names are not sent. Other names are written on a fresh thread, so the
     * caller does not block on the socket write.
     */
    public void sendName(String name) {
        if (name == null) {
            return;
        }
        if (!name.equals("") && !name.equals("-1")) {
            new Thread(new SendRunnable(name)).start();
        }
    }

    /**
     * Runs on connectThread and rechecks SCANNING, because the state may have changed since
     * startClient.
     */
    class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            if (connected.getValue() != null &&
                    connected.getValue().equals(SCANNING)) {
                Log.i(TAG, "Thread1: " + connected.getValue());
                try {
                    // Listening stops before the connect attempt so that further announcements
                    // start no more connects. The IOException path below restarts it.
                    ipBroadcast.stopReceiveBroadcast();

                    // A blocking connect to port 8082. A failure here or while opening the streams
                    // goes to the catch below.
                    socket = new Socket(serverIp,8082);
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // listenThread is created once and reused while it is non-null. A finished
                    // Thread cannot be started again, so that case throws
                    // IllegalThreadStateException, which is logged and leaves no listener.
                    // setDisconnected and endConnection set the field to null so the next connect
                    // builds a new thread.
                    if (listenThread == null){
                        listenThread = new Thread(new ListenRunnable());
                    }
                    try{
                        if (!listenThread.isAlive()) {
                            listenThread.start();
                        }
                    }

                    catch (IllegalThreadStateException e){
                        Log.e("ECPin Pro","IllegalThreadStateException");
                    }

                    // The name is sent before CONNECTED is posted. sendName writes on its own
                    // thread, using the output stream set above.
                    sendName(name);
                    connected.postValue(CONNECTED);
                    pingReceived = true;
                    // onConnected is delivered on the main thread rather than on this worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectHandler != null) {
                                connectHandler.onConnected();
                            }
                        }
                    });
                    // Marks each BLE device the scanner knows as reachable over Wi-Fi. Each null
                    // guard skips this when the service, view model or scanner state is missing.
                    if(ecpInBLEService!=null)
                        if(ecpInBLEService.mScannerViewModel!=null)
                            if(ecpInBLEService.mScannerViewModel.getScannerState()!=null)
                                for(DiscoveredBluetoothDevice device:ecpInBLEService.mScannerViewModel.getScannerState().getDevices()){
                                    device.setWifi(true);
                                }
                    Log.i(TAG, "Connected: " + connected.getValue());
                    // Runs the first ping on this worker thread. The ping loop then re-posts
                    // itself through mHandler.
                    startRepeatingTask();
                } catch (final IOException e) {
                    e.printStackTrace();
                    // On failure, scanning restarts on the main thread unless the state was set to
                    // DISCONNECTED in the meantime. connectThread then ends, so startClient can
                    // start a new one for the next announcement.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (ipBroadcast != null) {
                                if (connected.getValue() != null &&
                                        !connected.getValue().equals(DISCONNECTED)) {
                                    connected.postValue(SCANNING);
                                    ipBroadcast.startReceiveBroadcast();
                                    stopRepeatingTask();
                                }
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Writes the message plus a newline and flushes. It does nothing until a connection has set
     * output.
     */
    class SendRunnable implements Runnable {
        private String message;

        SendRunnable (String message) {
            this.message = message;
        }

        @Override
        public void run() {
            if (output != null) {
                output.write(message+"\n");
                output.flush();
            }
        }
    }

    /**
     * Reads the socket line by line until interrupted or the stream ends. A "ping" line marks the
     * link alive and "-1" is ignored. Any other line is parsed as JSON: an id containing the
     * repeater name prefix sends it on as a RepeaterMessage, and any other id sends it as a
     * ProbeMessage.
     */
    class ListenRunnable implements Runnable {
        @Override
        public void run() {
        connected.postValue(CONNECTED);

        while (!Thread.currentThread().isInterrupted()) {
            try {
                String message = input.readLine();
                if (message != null) {
                        if (message.equals("ping")){
                            pingReceived = true;
                        }else if(message.equals("-1")) {
                        }else {
                            Gson gson = new Gson();
                            Log.i("Message",message);
                            ProbeMessage probeMessage=gson.fromJson(message, new TypeToken<ProbeMessage>() {
                            }.getType());
                            // A line that is empty or carries no id names no device and is skipped.
                            if (probeMessage == null || probeMessage.id == null) {
                            }else if (probeMessage.id.contains(MainActivity.FILTER_BY_NAME_PREFIX_REPEATER)){
                                // The same line is parsed a second time as the repeater type once
                                // its id shows it came from a repeater.
                                RepeaterMessage repeaterMessage=gson.fromJson(message, new TypeToken<RepeaterMessage>() {
                            }.getType());

                               ecpInBLEService.mScannerViewModel.getScannerState().repeaterMessageFromWifi(repeaterMessage,ecpInBLEService.getApplicationContext());
                            }else {
                                ecpInBLEService.mScannerViewModel.getScannerState().messageFromWifi(probeMessage,ecpInBLEService.getApplicationContext());
                            }
                        }
                } else {
                    // end of stream: the server closed the connection
                    if (connected.getValue() != null &&
                            !connected.getValue().equals(DISCONNECTED)) {
                        ecpInBLEService.mScannerViewModel.getScannerState().endWifiConnect();
                        endConnection();
                    }
                    break;
                }

            } catch (SocketException ex) {
                // endConnection calls the disconnect handler.
                if (connected.getValue() != null &&
                        !connected.getValue().equals(DISCONNECTED)) {
                    endConnection();
                }
            } catch (JsonParseException e) {
                // A line that is not JSON is skipped, and the connection stays.
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
                if (connected.getValue() != null &&
                        !connected.getValue().equals(DISCONNECTED)) {
                    endConnection();
                }
            }
        }
        }

    }

    /**
     * Runs the first ping at once on the caller's thread, and mStatusChecker then keeps posting
     * itself.
     */
    private void startRepeatingTask() {
        if (mStatusChecker != null) {
            mStatusChecker.run();
        }
    }

    /**
     * removeCallbacks drops only pending posts. A run already in progress can still post once more
     * from its finally block.
     */
    private void stopRepeatingTask() {
        Log.i(TAG, "stopRepeatingTask");
        if (mHandler != null) {
                if (mStatusChecker != null) {
                    Log.i(TAG, "stopRepeatingTask2222222222");
                    mHandler.removeCallbacks(mStatusChecker);
                }
        }
    }

    /**
     * Posts any int, including values outside the four named states.
     */
    public void  setConnected(int value) {
        connected.postValue(value);
    }

    /**
     * Sends "ping" on a new thread. A closed socket is only logged here, and a missing answer is
     * left to checkPing.
     */
    private void ping(){
        Log.i(TAG, "Ping");
        new Thread(new SendRunnable("ping")).start();
        if(socket!=null) {
            if (socket.isClosed()) {
                Log.i(TAG, "Socket Closed");
            }
        }
    }

    /**
     * pingReceived is reset on every check, so the server must answer at least once per five pings,
     * or about 15 s.
     */
    private void checkPing(){
        Log.i(TAG, "checkPing");
        if (!pingReceived) {
            if (connected.getValue() != null &&
                    connected.getValue().equals(CONNECTED)) {
                endConnection();
            }
        }
        pingReceived = false;
    }

    public void setDisconnectHandler(DisconnectHandler disconnectHandler) {
        this.disconnectHandler = disconnectHandler;
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectHandler {
        void onConnected();
    }

}
