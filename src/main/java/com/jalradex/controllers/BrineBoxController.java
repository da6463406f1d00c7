/*
 * Finds a BrineBox on a serial port and drives its fan and solenoid through a protocol of
 * one-letter commands and text replies. A periodic monitor task opens a port when none is open,
 * then checks the box's identity and whether the analyzer is present, and tells one listener about
 * changes. Every exchange runs on a single-thread executor, so commands never interleave on the
 * port. An exchange that runs out of retries closes the port and clears mSerialPort, which makes
 * the next monitor tick search again. Purges and scans open the solenoid only once the fan is
 * spinning, and closing the solenoid schedules the fan to stop after an idle delay that a new
 * purge cancels.
 */
package com.jalradex.controllers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.google.common.collect.ImmutableList;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.ThreadUtils;
import com.jalradex.utils.ThreadUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrineBoxController {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrineBoxController.class);

    /**
     * Each is matched with find against a port's description, so any description that contains one
     * of these texts counts as a known port.
     */
    private static final List<Pattern> KNOWN_PORT_REGEXES = ImmutableList.of(
            Pattern.compile("JalraDex LiBrine Station"),

            Pattern.compile("USB Serial"),

            Pattern.compile("CP2102 USB")
    );

    /**
     * Milliseconds between monitor runs.
     */
    private static final int MONITOR_PERIOD = 1000;

    /**
     * One static thread runs every serial exchange in turn, so the blocking isX and turnX calls
     * queue behind each other.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private static BrineBoxController sInstance;

    private SerialPort mSerialPort;

    /**
     * Volatile because the monitor thread writes it while isConnected reads it from other threads.
     */
    private volatile boolean mIsBrineBoxConnected;

    private boolean mIsAnalyzerPresent;

    private boolean mDebugLoggingEnabled;

    private boolean mPortScanEnabled;

    private ScheduledFuture<?> mMonitorDevicePresenceFuture;

    private Future<?> mShutoffFanFuture;

    /**
     * Set by doScan and startPurge and read only by stopPurge; it is never cleared, so once that
     * task has ended, get returns at once.
     */
    private volatile Future<?> mPurgeFuture;

    private BrineBoxConnectionCallback mListener;

    /**
     * Replaced as a whole by setSettings; each wait reads the object current when it runs.
     */
    private BrineBoxSettings mSettings = new BrineBoxSettings();

    /**
     * Added to the spin-up and idle delays, so by default the spin-up wait is 50 + 1500 = 1550 ms
     * and the fan stops 50 + 1000 = 1050 ms after the solenoid closes.
     */
    public static final int MIN_SLEEP_TIME_MS = 50;

    public static final int DEFAULT_FAN_SPINUP_TIME_MS = 1500;
    public static final int DEFAULT_FAN_IDLE_TIME_MS = 1000;
    public static final int DEFAULT_PURGE_TIME_MS = 500;

    public interface BrineBoxConnectionCallback {
        void onBrineBoxConnectedChange(boolean isConnected);

        void onAnalyzerPresenceChange(boolean isAnalyzerConnected);
    }

    /**
     * All times are in milliseconds; the public fields are read directly at each wait.
     */
    public static class BrineBoxSettings {
        public int mFanSpinUpTimeMs;
        public int mFanIdleTimeMs;
        public int mPurgeTimeMs;

        public BrineBoxSettings() {
            mFanSpinUpTimeMs = DEFAULT_FAN_SPINUP_TIME_MS;
            mFanIdleTimeMs = DEFAULT_FAN_IDLE_TIME_MS;
            mPurgeTimeMs = DEFAULT_PURGE_TIME_MS;
        }

        public BrineBoxSettings(int fanSpinUpTimeMs, int fanIdleTimeMs, int purgeTimeMs) {
            mFanSpinUpTimeMs = fanSpinUpTimeMs;
            mFanIdleTimeMs = fanIdleTimeMs;
            mPurgeTimeMs = purgeTimeMs;
        }
    }

    private BrineBoxController() {
        // Do nothing, prevent external instantiation
    }

    public void enableDebugLogging(boolean isEnabled) {
        mDebugLoggingEnabled = isEnabled;
    }

    public void enablePortScan(boolean isEnabled) {
        mPortScanEnabled = isEnabled;
    }

    private boolean probeForBrineBox(SerialPort port) {
        if (mDebugLoggingEnabled) {
            LOGGER.info("Looking for BrineBox on port: {} - {}", port.getSystemPortName(), port.getDescriptivePortName());
        }
        // 115200 baud, 8 data bits, one stop bit, no parity.
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);

        //Wait up to 2s on reads and writes
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 2000);

        if (port.openPort()) {
            // Must be set before the identify exchange, which returns false at once while
            // mSerialPort is null. Set, identified and cleared within one sExecutor task, so no
            // other exchange reaches the port before it is verified.
            boolean found = Boolean.TRUE.equals(executeFuture(sExecutor.submit(() -> {
                mSerialPort = port;

                //Send an identify packet
                if (doProtocolExchange("I", "BRINEBOX", true)) {
                    return true;
                } else if (mSerialPort != null) {
                    mSerialPort.closePort();
                }
                mSerialPort = null;
                return false;
            }), "probeForBrineBox"));

            if (found) {
                LOGGER.info("Found BrineBox on port: {}", port.getSystemPortName());

                return true; //Found it!!
            }
        }
        // Also clears the field on the path where openPort failed.
        mSerialPort = null;
        return false;
    }

    /**
     * Returns false when the id names no usable port; the exception is logged only when logResult
     * and debug logging are both on.
     */
    private boolean lookupPortAndProbe(String portId, boolean logResult) {
        try {
            return probeForBrineBox(SerialPort.getCommPort(portId));
        } catch (SerialPortInvalidPortException e) {
            if (logResult && mDebugLoggingEnabled) {
                LOGGER.error("Could not open port: {} - {}", portId, e.getMessage());
            }
            return false;
        }
    }

    private void openSerialPort() {
        if (mDebugLoggingEnabled) {
            LOGGER.info("Looking for BrineBox...");
        }

        // This port id was saved by an earlier successful scan and is tried first, so a reconnect
        // can skip the full scan.
        String liquidatorPortId = BaseFrame.getLiquidatorPortId();

        if (!StringUtils.isEmptyString(liquidatorPortId)) {
            LOGGER.info("Attempting to reuse port: {}", liquidatorPortId);

            if (lookupPortAndProbe(liquidatorPortId, true)) {
                return;
            }
        }

        // Ports are probed in enumeration order and the first that answers wins; with port scan
        // enabled, every port is probed, not only the known ones.
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (mDebugLoggingEnabled) {
                LOGGER.info("Considering port: {}", port.getPortDescription());
            }

            boolean isKnownPort = false;

            for (Pattern p : KNOWN_PORT_REGEXES) {
                if (p.matcher(port.getPortDescription()).find()) {
                    isKnownPort = true;
                    break;
                }
            }

            if (isKnownPort || mPortScanEnabled) {
                if (probeForBrineBox(port)) {
                    // Saved so the next openSerialPort call tries this port first.
                    BaseFrame.setLiquidatorPortId(port.getSystemPortName());
                    return; //Found it!
                }
            }
        }

        if (mDebugLoggingEnabled) {
            LOGGER.info("Could not find BrineBox!!");
        }
    }

    /**
     * Runs only on sExecutor through doProtocolExchange, with mSerialPort set. It discards stale
     * bytes, writes the command, then reads one byte at a time until '\n' arrives; each read waits
     * up to the 2 s timeout, and a timeout or error yields null.
     */
    private String sendCmd(String cmd) {
        mSerialPort.flushIOBuffers();

        if (mDebugLoggingEnabled) {
            LOGGER.info("Sending command: {}", cmd);
        }
        byte[] cmdBytes = cmd.getBytes();

        int bytesWritten = mSerialPort.writeBytes(cmdBytes, cmdBytes.length);

        if (bytesWritten <= 0) {
            if (mDebugLoggingEnabled) {
                LOGGER.info("Error encountered on write: {}", bytesWritten);
            }
            return null;
        }

        int totalBytes = 0;

        byte[] rspBytes = new byte[256]; //Plenty of room for response

        do {
            int bytesRead = mSerialPort.readBytes(rspBytes, 1, totalBytes);
            if (bytesRead <= 0) {
                if (mDebugLoggingEnabled) {
                    LOGGER.info("Error encountered on read: {}", bytesRead);
                }
                return null;
            }
            totalBytes += bytesRead;

        } while (rspBytes[totalBytes - 1] != '\n');

        // Drops the last two bytes, so the 10-byte reply "BRINEBOX\r\n" becomes "BRINEBOX".
        return new String(rspBytes, 0, totalBytes - 2);
    }

    /**
     * Returns whether the reply equals expectedRsp. With retry, a wrong reply is tried again, up
     * to 3 wrong replies; without retry, the first reply decides. A null reply from a write or
     * read error is retried up to 3 times in both modes. Running out of retries closes the port
     * and clears mSerialPort; for example, three timeouts on "D" leave the box treated as
     * disconnected.
     */
    private boolean doProtocolExchange(String cmd, String expectedRsp, boolean withRetry) {
        if (mSerialPort == null) {
            return false;
        }

        int maxFailureRetries = withRetry ? 3 : 1;

        final int maxErrorRetries = 3;
        int numFailures = 0;
        int numErrors = 0;

        do {
            String rsp = sendCmd(cmd);

            if (rsp != null) {
                if (mDebugLoggingEnabled) {
                    LOGGER.info("Read response: {}", rsp);
                }
                boolean isExpectedRsp = rsp.equals(expectedRsp);

                if (isExpectedRsp || !withRetry) {
                    return isExpectedRsp;
                }

                ++numFailures;
            } else {
                ++numErrors;
            }
        } while (numErrors < maxErrorRetries && numFailures < maxFailureRetries);

        mSerialPort.closePort();
        mSerialPort = null;
        return false;
    }

    /**
     * Blocks the caller until the task ends; any failure, interruption or cancellation is logged
     * and gives null, which the Boolean.TRUE.equals callers read as false.
     */
    private static <T> T executeFuture(Future<T> future, String message) {
        try {
            return future.get();
        } catch (Exception ex) {
            LOGGER.error("BrineBox: " + message, ex);
            return null;
        }
    }

    private boolean isBrineBoxConnected() {
        // The null check runs on the caller's thread; the exchange runs later on sExecutor, where
        // doProtocolExchange checks again.
        return mSerialPort != null && Boolean.TRUE.equals(executeFuture(sExecutor.submit(() -> doProtocolExchange("I", "BRINEBOX", true)), "isBrineBoxConnected"));
    }

    private boolean isAnalyzerPresent() {
        return mSerialPort != null && Boolean.TRUE.equals(executeFuture(sExecutor.submit(() -> doProtocolExchange("D", "1", false)), "isAnalyzerPresent"));
    }

    private boolean isFanEnabled() {
        return mSerialPort != null && Boolean.TRUE.equals(executeFuture(sExecutor.submit(() -> doProtocolExchange("E", "1", false)), "isFanEnabled"));
    }

    public boolean isSolenoidOpen() {
        return mSerialPort != null && Boolean.TRUE.equals(executeFuture(sExecutor.submit(() -> doProtocolExchange("Q", "1", false)), "isSolenoidOpen"));
    }

    private void turnOnFan() {
        if (mSerialPort != null) {
            LOGGER.info("BringBox: Turning on fan");
            executeFuture(sExecutor.submit(() -> doProtocolExchange("F", "FAN ON", true)), "turnOnFan");
        }
    }

    private void turnOffFan() {
        if (mSerialPort != null) {
            LOGGER.info("BringBox: Turning off fan");
            executeFuture(sExecutor.submit(() -> doProtocolExchange("Y", "FAN OFF", true)), "turnOffFan");
        }
    }

    private void openSolenoid() {
        if (mSerialPort != null) {
            LOGGER.info("BringBox: Opening solenoid");
            executeFuture(sExecutor.submit(() -> doProtocolExchange("P", "SOLENOID ON", true)), "openSolenoid");
        }
    }

    private void closeSolenoid() {
        if (mSerialPort != null) {
            LOGGER.info("BringBox: Closing solenoid");
            executeFuture(sExecutor.submit(() -> doProtocolExchange("X", "SOLENOID OFF", true)), "closeSolenoid");
        }
    }

    /**
     * Cancelling the pending shutdown first keeps a fan-off from landing in the middle of a purge.
     */
    private void ensureFanIsRunningAndOpenSolenoid() {
        if (mShutoffFanFuture != null) {
            mShutoffFanFuture.cancel(true);
            mShutoffFanFuture = null;
        }

        if (!isFanEnabled()) {
            //Not running fan, turn it on
            turnOnFan();

            //Give time for fan to get up to speed
            ThreadUtil.tryToSleep(MIN_SLEEP_TIME_MS + mSettings.mFanSpinUpTimeMs);
        }

        openSolenoid();
    }

    private void closeSolenoidAndScheduleFanShutdown() {
        if (mShutoffFanFuture != null) {
            mShutoffFanFuture.cancel(true);
        }

        closeSolenoid();

        // A new purge that starts before this delay ends cancels it, so back-to-back scans keep
        // the fan running.
        mShutoffFanFuture = ThreadUtils.CPU_THREADS.schedule(this::turnOffFan, MIN_SLEEP_TIME_MS + mSettings.mFanIdleTimeMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs every MONITOR_PERIOD on CPU_THREADS; listener calls fire only on a change of state and
     * run on this thread.
     */
    private void monitorPresence() {
        if (mSerialPort == null) {
            // No port is open, because none was found or a failed exchange closed it; any flag
            // that was true is reported false once, then the search runs again.
            boolean wasConnected = mIsBrineBoxConnected;
            boolean wasAnalyzerPresent = mIsAnalyzerPresent;
            mIsBrineBoxConnected = false;
            mIsAnalyzerPresent = false;

            if (mListener != null) {
                if (wasConnected) {
                    mListener.onBrineBoxConnectedChange(false);
                }
                if (wasAnalyzerPresent) {
                    mListener.onAnalyzerPresenceChange(false);
                }
            }

            openSerialPort();
        }

        if (mSerialPort != null) {
            // A failed identify closes the port, so this tick reports the disconnect and the next
            // tick goes to the search above without a second callback.
            if (isBrineBoxConnected() != mIsBrineBoxConnected) {
                mIsBrineBoxConnected = !mIsBrineBoxConnected;

                LOGGER.warn("BrineBox {}connected", mIsBrineBoxConnected ? "" : "dis");

                if (mListener != null) {
                    mListener.onBrineBoxConnectedChange(mIsBrineBoxConnected);
                }
            }

            // If the identify just above closed the port, this check returns false without an
            // exchange.
            if (isAnalyzerPresent() != mIsAnalyzerPresent) {
                mIsAnalyzerPresent = !mIsAnalyzerPresent;

                LOGGER.warn("BrineBox analyzer {}present", mIsAnalyzerPresent ? "" : "not ");

                if (mListener != null) {
                    mListener.onAnalyzerPresenceChange(mIsAnalyzerPresent);
                }
            }
        }
    }

    /**
     * Creates the one shared instance lazily, under the class lock.
     */
    public static BrineBoxController getInstance() {
        if (sInstance == null) {
            synchronized (BrineBoxController.class) {
                if (sInstance == null) {
                    sInstance = new BrineBoxController();
                }
            }
        }

        return sInstance;
    }

    /**
     * What the monitor last found, without an exchange with the box.
     */
    public boolean isConnected() {
        return mIsBrineBoxConnected;
    }

    public BrineBoxSettings getSettings() {
        return mSettings;
    }

    public void setSettings(BrineBoxSettings settings) {
        mSettings = settings;
    }

    //So we can be notified of connect/disconnect changes
    public void setBrineBoxConnectionListener(BrineBoxConnectionCallback listener) {
        mListener = listener;
    }

    public void startMonitoringBrineBox() {
        // Starts at once; each run waits for its serial exchanges, and a fixed-rate schedule never
        // overlaps runs of the same task.
        mMonitorDevicePresenceFuture = ThreadUtils.CPU_THREADS.scheduleAtFixedRate(this::monitorPresence, 0, MONITOR_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns at once; the purge, the mPurgeTimeMs wait and the scan run as one CPU_THREADS task,
     * whose future stopPurge waits on.
     */
    public void doScan(Runnable doScanRunnable) {
        mPurgeFuture = ThreadUtils.CPU_THREADS.submit(() -> {
            ensureFanIsRunningAndOpenSolenoid();

            ThreadUtil.tryToSleep(mSettings.mPurgeTimeMs);

            doScanRunnable.run();
        });
    }

    /**
     * Runs on the caller's thread and blocks until a pending doScan start finishes and the
     * close-solenoid exchange completes.
     */
    public void onScanFinished() {
        stopPurge();
    }

    /**
     * Asynchronous, unlike stopPurge, which blocks until a pending start finishes and the solenoid
     * closes.
     */
    public void startPurge() {
        mPurgeFuture = ThreadUtils.CPU_THREADS.submit(this::ensureFanIsRunningAndOpenSolenoid);
    }

    /**
     * Waits for the latest doScan or startPurge task, including its scan runnable, so the close
     * comes after that task's open; then it closes the solenoid and schedules the fan to stop.
     */
    public void stopPurge() {
        Future<?> purgeFuture = mPurgeFuture;
        if (purgeFuture != null) {
            executeFuture(purgeFuture, "startPurge");
        }
        closeSolenoidAndScheduleFanShutdown();
    }
}
