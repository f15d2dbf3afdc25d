/*
 * Finds the server on the local Wi-Fi network with UDP broadcasts on port 2739. PacketSender sends
 * the text ECPIN_SERVER to the subnet broadcast address every 500 ms until interrupted.
 * PacketReceiver listens on the same port and passes the sender address of each matching packet to
 * the listener. Each start call creates a new thread, and each stop call interrupts the thread
 * from the latest start.
 */
package com.brabetia.maverick.ServerClient;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class IPBroadcast {
    private static final int PORT = 2739;

    private Context context;
    private ClientListsener clientListsener;

    PacketSender packetSender;
    PacketReceiver packetReceiver;

    public IPBroadcast(Context context, ClientListsener clientListsener) {
        this.context = context;
        this.clientListsener = clientListsener;
    }

    public void sendBroadcast() {
        packetSender = new PacketSender();
        packetSender.start();
    }

    public void stopBroadcast() {
        if (packetSender != null) {
            packetSender.interrupt();
        }
    }

    public void startReceiveBroadcast() {
        packetReceiver = new PacketReceiver();
        packetReceiver.start();
    }

    /**
     * An interrupt does not break a blocked receive. The thread sees the flag only when receive
     * returns with a packet, or it ends at the 10 s timeout.
     */
    public void stopReceiveBroadcast() {
        if (packetReceiver != null) {
            packetReceiver.interrupt();
        }
    }

    private class PacketSender extends Thread {

        @Override
        public void run() {
            DatagramSocket socket = null;
            DatagramPacket packet = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);

                // The target is the subnet broadcast address on PORT, so any host on the subnet
                // listening there can get the packet.
                InetSocketAddress client = new InetSocketAddress(getBroadcastQuadIp(), PORT);
                byte[] buf = "ECPIN_SERVER\n".getBytes(StandardCharsets.UTF_8);
                packet = new DatagramPacket(buf, buf.length, client.getAddress(), client.getPort());
                Log.i("PacketSender", String.valueOf(client));
            } catch (IOException e) {
                Log.d("Send", "IOException");
                e.printStackTrace();
                if (socket != null) {
                    socket.close();
                }
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Log.d("Send", "packet");
                    socket.send(packet);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Waits 500 ms of real time before the next announcement. The interrupt from
                // stopBroadcast ends the wait, and with it the loop, at once.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
            socket.close();
        }
    }

    private InetAddress getBroadcastQuadIp() throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Writes the Wi-Fi address int in little-endian order, so its lowest byte becomes the first
     * octet, the same order used above.
     */
    private String getLocalIpAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array()).getHostAddress();
    }

    private class PacketReceiver extends Thread {

        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                // Bound to PORT to hear the sender. Reuse is set before binding, so two receivers
                // on one machine can both listen.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(PORT));
                socket.setBroadcast(true);
                // Each receive waits at most 10 s. A timeout throws SocketTimeoutException, which
                // is caught outside the loop, so the thread ends and reports no more servers until
                // startReceiveBroadcast runs again.
                socket.setSoTimeout(10000);

                // One buffer serves every packet, and a datagram longer than 1024 bytes is cut to
                // that size.
                byte[] message = new byte[1024];

                int i = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    Log.d("data value", " " + i++);
                    // The packet is made anew on each pass so its length starts at the full
                    // buffer, because receive shrinks it to the size received.
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    try {
                        socket.receive(p);
                        Log.i("PacketReceiver", "Receive");
                        // Only this packet's bytes are read, since the buffer is reused; trim
                        // drops the trailing newline.
                        String text = new String(message, 0, p.getLength(), StandardCharsets.UTF_8).trim();
                        String fromAddress = p.getAddress().getHostAddress();
                        Log.i("test", text + " server ip : " + fromAddress);
                        // A packet that ends a receive after stopReceiveBroadcast is not reported.
                        if (text.equals("ECPIN_SERVER") && !Thread.currentThread().isInterrupted()) {
                            Log.i("IPBroadcast", "Server found: " + fromAddress);
                            if (clientListsener != null) {
                                clientListsener.onServerFound(fromAddress);
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketTimeoutException e) {
                Log.d("Main", "SocketTimeoutException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("Response", "IOException");
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    public interface ClientListsener {
        void onServerFound(String host);
    }
}
