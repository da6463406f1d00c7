/*
 * Finds discovery clients on the local networks. Every BROADCAST_PERIOD milliseconds a scheduled
 * task encodes the request packet and sends it on NetworkDiscoveryClient.DISCOVERY_PORT to the
 * broadcast address of each multicast-capable interface. Replies come back to the same socket,
 * where a listen thread parses each one and hands it, with the sender's address, to the callback.
 * start() opens the socket, starts the listener and schedules broadcasts beginning at once. stop()
 * clears mRunning before closing the socket, so the listener's resulting receive error is not
 * logged, then cancels the schedule and joins the listener.
 */
package com.jalradex.http.discovery;

import com.jalradex.ThreadUtils;
import com.jalradex.http.NetworkDiscoveryPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDiscoveryServer {

    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkDiscoveryServer.class.getSimpleName());
    private static final long BROADCAST_PERIOD = 3000; //3seconds

    public interface Callback {
        /**
         * This is called on the listen thread once per parsed reply; because requests are
         * rebroadcast every period, the same client can be reported again and again.
         */
        void onDiscovery(NetworkDiscoveryPacket.ResponseNetworkPacket response, SocketAddress socketAddress);
    }

    private final NetworkDiscoveryPacket.RequestNetworkPacket mRequestNetworkPacket;
    private ScheduledFuture<?> mBroadcastScheduledTask;
    /**
     * The field is volatile because the listen thread polls it while stop() clears it from another
     * thread.
     */
    private volatile boolean mRunning = false;
    private DatagramSocket mSocket;
    private Thread mListenThread;
    private Callback mCallback;

    public NetworkDiscoveryServer(int apiVersion, String userAgent) {
        mRequestNetworkPacket = new NetworkDiscoveryPacket.RequestNetworkPacket();
        mRequestNetworkPacket.networkApiVersion = apiVersion;
        mRequestNetworkPacket.userAgent = userAgent;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public synchronized void start() throws Exception {
        if (mRunning) {
            LOGGER.warn("NetworkDiscoveryServer already running");
            return;
        }

        // No port is given, so the socket gets an ephemeral one; clients reply to the packet's
        // source address, which is this socket.
        mSocket = new DatagramSocket();
        mRunning = true;
        mListenThread = new Thread(mListenTask, "Network Discovery Server");
        mListenThread.start();

        mBroadcastScheduledTask = ThreadUtils.CPU_THREADS.scheduleAtFixedRate(mSendBroadcastTask,
                0, BROADCAST_PERIOD, TimeUnit.MILLISECONDS);

    }

    public synchronized void stop() throws Exception {
        if (!mRunning) {
            LOGGER.warn("NetworkDiscoveryServer not running");
            return;
        }

        mRunning = false;
        mSocket.close();
        // cancel(false) lets a broadcast that is already running finish; its send on the
        // now-closed socket can fail, and the task's catch logs that failure.
        mBroadcastScheduledTask.cancel(false);
        mBroadcastScheduledTask = null;
        mListenThread.join();
        mListenThread = null;
    }

    private final Runnable mSendBroadcastTask = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] buffer = NetworkDiscoveryPacket.createRequestPacket(mRequestNetworkPacket);

                for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!iface.supportsMulticast()) {
                        continue;
                    }

                    for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                        // getBroadcast() returns null for IPv6 addresses and for addresses without
                        // a broadcast address, so only IPv4 subnets with a broadcast address
                        // receive the request.
                        InetAddress broadcastIP = address.getBroadcast();
                        if (broadcastIP != null) {
                            InetSocketAddress broadcastSocketAddress = new InetSocketAddress(broadcastIP, NetworkDiscoveryClient.DISCOVERY_PORT);
                            LOGGER.info("sending broadcast to: {}", broadcastSocketAddress);
                            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, broadcastSocketAddress);
                            mSocket.send(datagramPacket);
                        }
                    }
                }
            } catch(Exception e) {
                LOGGER.error("", e);
            }
        }
    };



    private final Runnable mListenTask = new Runnable() {
        @Override
        public void run() {
            byte[] requestBuf = new byte[65536];
            final DatagramPacket packet = new DatagramPacket(requestBuf, requestBuf.length);

            while(mRunning) {
                try {
                    mSocket.receive(packet);
                    LOGGER.info("received discovery response from: {}", packet.getAddress());

                    try {

                        // Parsing is bounded by the packet's offset and length rather than the
                        // whole 65536-byte buffer, so stale bytes beyond the datagram are ignored.
                        NetworkDiscoveryPacket.ResponseNetworkPacket response = NetworkDiscoveryPacket.parseResponsePacket(packet.getData(),
                                packet.getOffset(), packet.getLength());
                        if (mCallback != null) {
                            mCallback.onDiscovery(response, packet.getSocketAddress());
                        }

                    } catch (IOException e) {
                        // A malformed reply is logged and skipped, and the loop keeps listening.
                        LOGGER.error("Received unknown discovery response.");
                    }
                } catch (Exception e) {
                    // mSocket.close() in stop() makes receive() throw a SocketException
                    if (mRunning) {
                        LOGGER.error("", e);
                    }
                }
            }

        }
    };
}
