/*
 * Drives an external positioning unit over a serial link using line-based text commands: each
 * command is written with CRLF, and reply lines are read until one arrives that is neither the
 * command's echo nor a progress ping. Motion requests go to a single-thread executor and the
 * caller blocks on each result, so commands run one at a time. A fixed-rate task pings the unit
 * every 2 seconds while no command is queued and reports the outcome to the ping listener. A
 * failed exchange closes the port unless an abort is pending, and closing notifies and drops the
 * ping listener.
 */
package com.jalradex.controllers;

import com.fazecast.jSerialComm.SerialPort;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.jalradex.StringUtils;
import com.jalradex.ThreadUtils;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCalController {
    private static final Logger mLogger = LoggerFactory.getLogger(AutoCalController.class);

    /**
     * Ports are matched on exact description text; any device with other text is skipped.
     */
    private static final List<String> KNOWN_PORTS = ImmutableList.of("Board CDC", "Board in FS mode");

    private static AutoCalController sInstance;
    /**
     * Static, so the open port is shared through every reference; null means no open port, which
     * makes exchanges return false and sendCommand return null.
     */
    private static SerialPort mSerialPort;

    /**
     * One worker with an unbounded queue runs motion commands and monitor pings one after another,
     * so their writes and reads on the port do not interleave.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    private boolean mIsAcsConnected;
    private ScheduledFuture<?> mConnectionMonitor;
    private AutoCalPingListener mPingListener;
    private AutoCalTestListener mTestListener;
    /**
     * Set by abortAutoCal and cleared only by setTestListener; while set, retries stop, the motion
     * methods return false and a failed exchange leaves the port open.
     */
    private boolean mIsAborted;

    public interface AutoCalPingListener {
        void handlePingResult(boolean isConnected);

        void handleDisconnect();
    }

    public interface AutoCalTestListener {
        void handleAutoCalAbort();

        void handlePositionValue(int pos);
    }

    private AutoCalController() {
    }

    /**
     * Opens the first listed port that opens successfully, sets 115200 baud 8N1 with semi-blocking
     * reads of up to 5 s, marks the unit connected and starts the ping monitor; a port that fails
     * to open is skipped and the search continues.
     */
    public boolean openACSSerialPort() {
        if (SerialPort.getCommPorts().length > 0) {
            for (SerialPort port : SerialPort.getCommPorts()) {
                if (KNOWN_PORTS.contains(port.getPortDescription())) {
                    mSerialPort = port;
                    if (!mSerialPort.openPort()) {
                        mLogger.info("Unable to open serial port");
                        mSerialPort = null;
                        continue;
                    }
                    mSerialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                    mSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 5000, 2000);
                    mIsAcsConnected = true;
                    monitorConnection();
                    return true;
                }
            }
        } else {
            mLogger.info("no ports detected");
        }

        return false;
    }

    public boolean doProtocolExchange(String cmd, String expectedRsp, boolean withRetries) {
        return doProtocolExchange(cmd, expectedRsp, null, withRetries);
    }

    /**
     * Succeeds only when a reply equals expectedRsp exactly; withRetries allows 3 attempts,
     * otherwise 1. If all attempts fail and no abort is pending the connection is closed, so later
     * exchanges return false until the port is reopened.
     */
    public boolean doProtocolExchange(String cmd, String expectedRsp, String expectedPing, boolean withRetries) {
        if (mSerialPort == null || !mIsAcsConnected) {
            return false;
        }

        int numRetries = withRetries ? 3 : 1;
        int numErrors = 0;

        do {
            String rsp = sendCommand(cmd, expectedPing);
            // Successful round trip!
            if (!StringUtils.isEmptyString(rsp) && rsp.equals(expectedRsp)) {
                return true;
            }
        } while (++numErrors < numRetries && !mIsAborted);

        if (!mIsAborted) {
            closeConnection();
        }
        return false;
    }

    private String sendCommand(String cmd, String expectedPing) {
        // Stale input is flushed before writing so the lines read afterwards belong to this
        // command.
        String fullCmd = cmd + "\r\n";
        byte[] cmdBytes = fullCmd.getBytes();
        if (mSerialPort == null) {
            return null;
        }
        mSerialPort.flushIOBuffers();
        int bytesWritten = mSerialPort.writeBytes(cmdBytes, cmdBytes.length);
        if (bytesWritten <= 0) {
            mLogger.info("Error writing to serial port, returning");
            return null;
        }

        String response;
        boolean filterOutResponse;
        // Keeps reading until a line is neither the echo of cmd nor, when expectedPing is set, a
        // progress line starting with it; a failed read gives null, which ends the loop and is
        // returned.
        do {
            response = readBytes();
            if (StringUtils.isEmptyString(expectedPing)) {
                // not a ping, ignore if rsp is echo of command
                filterOutResponse = cmd.equals(response);
            } else {
                // it is a ping, ignore if rsp starts with ping or echo of command
                boolean isPingReturn = !StringUtils.isEmptyString(response) && response.startsWith(expectedPing);
                if (isPingReturn) {
                    if (mPingListener != null)
                        mPingListener.handlePingResult(true);
                    if (mTestListener != null) {
                        // All digits in the ping line are joined into one number, e.g. "Pos 12"
                        // gives 12; a line without digits reports nothing.
                        String integerString = CharMatcher.forPredicate(Character::isDigit).retainFrom(response);
                        if (!StringUtils.isEmptyString(integerString)) {
                            mTestListener.handlePositionValue(Integer.parseInt(integerString));
                        }
                    }
                }

                filterOutResponse = isPingReturn || cmd.equals(response);
            }
        } while (filterOutResponse);

        return response;
    }

    /**
     * Reads one byte per call into a 256-byte buffer until a newline, then trims whitespace
     * including the CR; a failed or timed-out read returns null.
     */
    private String readBytes() {
        int totalBytes = 0;
        byte[] buffer = new byte[256];

        do {
            int bytesRead = mSerialPort.readBytes(buffer, 1, totalBytes);
            if (bytesRead <= 0) {
                mLogger.info("Error reading from serial port, returning");
                return null;
            }
            totalBytes += bytesRead;
        } while (buffer[totalBytes - 1] != (byte) '\n');

        return new String(buffer, 0, totalBytes).trim();
    }

    /**
     * Starts after 2 s and repeats every 2 s. Only waiting tasks count as queued, so a ping may
     * still wait behind a command that is already running.
     */
    public void monitorConnection() {
        mConnectionMonitor = ThreadUtils.CPU_THREADS.scheduleAtFixedRate(() -> {
            if (mExecutor.getQueue().isEmpty()) {
                // A null result from a failed future counts as disconnected.
                mIsAcsConnected = Boolean.TRUE.equals(executeFuture(mExecutor.submit(this::pingACS)));
                if (mPingListener != null) {
                    mPingListener.handlePingResult(mIsAcsConnected);
                }
            }
        }, 2000L, 2000L, TimeUnit.MILLISECONDS);
    }

    /**
     * A reply of "pong" in any letter case counts as alive.
     */
    private boolean pingACS() {
        String rsp = sendCommand("ping", null);
        return !StringUtils.isEmptyString(rsp) && rsp.equalsIgnoreCase("pong");
    }

    public void closeConnection() {
        mIsAcsConnected = false;
        if (mSerialPort != null) {
            mSerialPort.closePort();
            mSerialPort = null;
        }

        if (mConnectionMonitor != null) {
            mConnectionMonitor.cancel(true);
            mConnectionMonitor = null;
        }

        if (mPingListener != null) {
            mPingListener.handleDisconnect();
            mPingListener = null;
        }
    }

    /**
     * Double-checked lazy creation; the lock is taken only while no instance exists yet.
     */
    public static AutoCalController getInstance() {
        if (sInstance == null) {
            synchronized (AutoCalController.class) {
                if (sInstance == null) {
                    sInstance = new AutoCalController();
                }
            }
        }

        return sInstance;
    }

    public boolean raiseAutoCal() {
        // Sends U and expects "up", with retries; returns false at once when aborted.
        return !mIsAborted && Boolean.TRUE.equals(executeFuture(mExecutor.submit(() -> doProtocolExchange("U", "up", true))));
    }

    public boolean lowerAutoCal() {
        return !mIsAborted && Boolean.TRUE.equals(executeFuture(mExecutor.submit(() -> doProtocolExchange("D", "dn", true))));
    }

    /**
     * Lowers first, then sends H without retries, accepting "home" as the final reply and treating
     * lines starting with "homing" as progress pings.
     */
    private boolean home() {
        return lowerAutoCal() && !mIsAborted && Boolean.TRUE.equals(executeFuture(mExecutor.submit(() -> doProtocolExchange("H", "home", "homing", false))));
    }

    /**
     * Homes, lowers, sends the position number and expects "R" plus that number, e.g. 3 expects
     * "R3" with "Pos" lines as progress, then raises. Each step short-circuits, so a failure skips
     * the rest.
     */
    public boolean moveToSample(int samplePos) {
        return home() && lowerAutoCal() && !mIsAborted && Boolean.TRUE.equals(executeFuture(mExecutor.submit(() -> doProtocolExchange(String.valueOf(samplePos), "R" + samplePos, "Pos", true)))) && raiseAutoCal();
    }

    /**
     * The abort command is written directly on the caller's thread, bypassing the executor queue;
     * the flag is set first so retry loops stop.
     */
    public void abortAutoCal() {
        mIsAborted = true;
        sendCommand("abort", null);
        if (mTestListener != null) {
            mTestListener.handleAutoCalAbort();
        }
    }

    /**
     * Blocks until the task finishes; any exception, including interruption, is logged and turned
     * into null, which callers treat as failure.
     */
    private static <T> T executeFuture(Future<T> future) {
        try {
            return future.get();
        } catch (Exception ex) {
            mLogger.error("ACS error: ", ex);
        }

        return null;
    }

    public void setPingListener(AutoCalPingListener listener) {
        mPingListener = listener;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public boolean isConnected() {
        return mIsAcsConnected;
    }

    /**
     * Registering a test listener also clears the abort flag, so this call re-arms motion after an
     * abort.
     */
    public void setTestListener(AutoCalTestListener listener) {
        mTestListener = listener;
        mIsAborted = false;
    }

}
