/*
 * Answers discovery requests: a background thread binds UDP port DISCOVERY_PORT and, for each
 * datagram it receives, sends a reply encoded from the current response packet back to the
 * sender's address. The request's contents are never inspected, so any datagram on the port
 * triggers a reply. start() opens the socket and launches the thread. stop() closes the socket,
 * which unblocks receive(), and then joins the thread. Both methods are synchronized and only log
 * a warning when called in the wrong state.
 */
package com.jalradex.http.discovery;

import com.jalradex.http.NetworkDiscoveryPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDiscoveryClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkDiscoveryClient.class.getSimpleName());
    /**
     * This is the fixed port that NetworkDiscoveryServer broadcasts its requests to.
     */
    public static final int DISCOVERY_PORT = 9008;

    private boolean mRunning = false;
    private DatagramSocket mReceivingSocket;
    private Thread mListenThread;
    /**
     * The listen thread reads this on every request, so a later call to setResponsePacket changes
     * the replies that follow without a restart.
     */
    private NetworkDiscoveryPacket.ResponseNetworkPacket mResponsePacket;

    public void setResponsePacket(NetworkDiscoveryPacket.ResponseNetworkPacket responsePacket) {
        mResponsePacket = responsePacket;
    }

    public synchronized void start() throws Exception {
        if (mRunning) {
            LOGGER.warn("NetworkDiscoveryClient already running");
            return;
        }

        // The socket is bound before mRunning is set, so if the port is taken the exception
        // propagates and the client stays stopped.
        mReceivingSocket = new DatagramSocket(DISCOVERY_PORT);
        mRunning = true;
        mListenThread = new Thread(mListenTask, "Network Discovery");
        mListenThread.start();

    }

    public synchronized void stop() throws Exception {
        if (!mRunning) {
            LOGGER.warn("NetworkDiscoveryClient not running");
            return;
        }

        mReceivingSocket.close();
        mRunning = false;
        mListenThread.join();
        mListenThread = null;
    }

    private final Runnable mListenTask = new Runnable() {
        @Override
        public void run() {
            // 65536 bytes holds any UDP datagram, so no request is truncated.
            byte[] requestBuf = new byte[65536];
            final DatagramPacket packet = new DatagramPacket(requestBuf, requestBuf.length);
            try {
                while(mRunning) {
                    mReceivingSocket.receive(packet);
                    LOGGER.info("received discovery request from: {}", packet.getAddress());

                    try {
                        byte[] response = NetworkDiscoveryPacket.createResponsePacket(mResponsePacket);
                        DatagramPacket responsePacket = new DatagramPacket(response, response.length, packet.getSocketAddress());
                        LOGGER.info("sending discovery response to: {}", packet.getSocketAddress());
                        mReceivingSocket.send(responsePacket);

                    } catch (IOException e) {
                        LOGGER.error("Received unknown discovery broadcast.");
                    }

                }
            } catch (SocketException e) {
                // socket closed by stop()
            } catch (Exception e) {
                LOGGER.error("unhandled exception. Exiting listening thread", e);
            } finally {
                mReceivingSocket.close();
                mRunning = false;
            }
        }
    };
}
