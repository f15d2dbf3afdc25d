package com.brabetia.maverick.ServerClient;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.brabetia.maverick.MainActivity;
import com.brabetia.maverick.Services.ECPInBLEService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Serves this phone's probe and repeater readings to the phones on the same Wi-Fi. It listens on
 * TCP port 8082, announces itself through IPBroadcast and writes every message to every client
 * as one JSON line. A client sends its name first and then "ping" every three seconds; each ping
 * is answered, so that the client does not time out.
 */
public class Server {
    private static final int PORT = 8082;

    private ServerSocket serverSocket;
    private List<ClientConnection> clients = new CopyOnWriteArrayList<>();

    /**
     * send is called on the main thread for every BLE packet, so every write runs on this one
     * worker thread. One thread also keeps the lines of different messages from mixing.
     */
    private ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    private MutableLiveData<Boolean> created = new MutableLiveData<>();
    private boolean destroyed = false;
    private IPBroadcast ipBroadcast;
    private Gson gson = new Gson();
    private String TAG = "Server";

    /**
     * Listening starts on a new thread. created turns true once the port is bound and the
     * announcement runs; if the port cannot be bound it stays unset.
     */
    public Server(ECPInBLEService ecpInBLEService) {
        ipBroadcast = new IPBroadcast(ecpInBLEService.getApplicationContext(), null);
        new Thread(new AcceptRunnable()).start();
    }

    public MutableLiveData<Boolean> getCreated() {
        return created;
    }

    public int getClientCount() {
        return clients.size();
    }

    public void send(ProbeMessage message) {
        // The client reads id of every line, so a message without one is not sent.
        if (message.id == null) {
            return;
        }
        sendToAll(gson.toJson(message));
    }

    public void send(RepeaterMessage message) {
        // The client takes a line for a repeater only when id holds the repeater prefix. A
        // repeater known only by its address has no name yet and would be taken for a probe.
        if (message.id == null || !message.id.contains(MainActivity.FILTER_BY_NAME_PREFIX_REPEATER)) {
            return;
        }
        sendToAll(gson.toJson(message));
    }

    /**
     * Closes the listening socket and every client socket, stops the announcement and sets
     * created to false. The object cannot be started again.
     */
    public void destroyServer() {
        Log.i(TAG, "destroyServer");
        synchronized (this) {
            destroyed = true;
            ipBroadcast.stopBroadcast();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverSocket = null;
            }
            writeExecutor.shutdownNow();
            for (ClientConnection client : clients) {
                client.close();
            }
            clients.clear();
            created.postValue(false);
        }
    }

    private void sendToAll(final String message) {
        if (clients.isEmpty()) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                for (ClientConnection client : clients) {
                    client.write(message);
                }
            }
        });
    }

    /**
     * Queues a write on the worker thread. After destroyServer the worker is shut down and the
     * write is dropped.
     */
    private void execute(Runnable runnable) {
        try {
            writeExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            Log.i(TAG, "Server destroyed, write dropped");
        }
    }

    private void dropClient(ClientConnection client) {
        if (clients.remove(client)) {
            Log.i(TAG, "Client dropped: " + client.name);
        }
        client.close();
    }

    class AcceptRunnable implements Runnable {
        @Override
        public void run() {
            ServerSocket socket;
            try {
                socket = new ServerSocket();
                // Lets a new server bind the port again right after an earlier one closed its
                // connections.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            synchronized (Server.this) {
                // destroyServer may have run while the port was being bound.
                if (destroyed) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                serverSocket = socket;
                ipBroadcast.sendBroadcast();
                created.postValue(true);
            }
            Log.i(TAG, "Listening on " + PORT);

            while (true) {
                Socket clientSocket;
                try {
                    clientSocket = socket.accept();
                } catch (IOException e) {
                    // destroyServer closed the listening socket
                    break;
                }
                try {
                    ClientConnection client = new ClientConnection(clientSocket);
                    synchronized (Server.this) {
                        if (destroyed) {
                            client.close();
                            break;
                        }
                        clients.add(client);
                    }
                    new Thread(client).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        clientSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * One connected client. Its thread reads the client's lines: the first line that is not
     * "ping" or "-1" is its name, "ping" is answered with "ping", and "-1" ends the connection.
     * The client is dropped at end of stream or on any socket error.
     */
    class ClientConnection implements Runnable {
        private Socket socket;
        private BufferedReader input;
        private PrintWriter output;
        private String name;

        ClientConnection(Socket socket) throws IOException {
            this.socket = socket;
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            output = new PrintWriter(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                String message;
                // readLine returns null at end of stream: the client closed the connection.
                while ((message = input.readLine()) != null) {
                    if (message.equals("ping")) {
                        execute(new Runnable() {
                            @Override
                            public void run() {
                                write("ping");
                            }
                        });
                    } else if (message.equals("-1")) {
                        break;
                    } else if (name == null) {
                        name = message;
                        Log.i(TAG, "Client connected: " + name);
                    }
                }
            } catch (IOException e) {
                // Also the SocketException when the socket is closed.
                Log.i(TAG, "Client read: " + e);
            }
            dropClient(this);
        }

        /**
         * Runs on the worker thread only.
         */
        void write(String message) {
            output.write(message + "\n");
            output.flush();
            // PrintWriter does not throw on write errors, so they are read from checkError.
            if (output.checkError()) {
                dropClient(this);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
