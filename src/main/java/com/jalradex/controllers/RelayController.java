package com.jalradex.controllers;

import com.fazecast.jSerialComm.SerialPort;
import com.jalradex.BaseFrame;

import java.util.concurrent.TimeUnit;

/**
 * Drives the relay module over the first serial port found, using one-character commands. It is a
 * single shared instance created on first use.
 */
public class RelayController {
    private static final int BAUD_RATE = 9600;
    private static RelayController mComPortInstance;
    private static SerialPort mSerialPort;
    private static final String PING_CMD = "'";
    private static final String OPEN_1_CMD = "Q";
    private static final String OPEN_2_CMD = "W";
    private static final String CLOSE_1_CMD = "1";
    private static final String CLOSE_2_CMD = "2";
    private static final int PING_STATUS_OK = 'R';
    private static final int REFRESH_TIME_MILLI = 500;
    private long mLastPingTime;
    private boolean mLastPingStatus;

    private RelayController() {
    }

    public static RelayController getInstance() {
        if (mComPortInstance == null) {
            synchronized (RelayController.class) {
                if (mComPortInstance == null) {
                    mComPortInstance = new RelayController();
                }
            }
        }
        return mComPortInstance;
    }

    /**
     * If no serial port exists, mSerialPort stays null and init runs again on the next
     * isConnecting call.
     */
    private void init() {
        if (SerialPort.getCommPorts().length > 0) {
            mSerialPort = SerialPort.getCommPorts()[0];
            if (!mSerialPort.openPort()) {
                mSerialPort = null;
                return;
            }
            mSerialPort.setBaudRate(BAUD_RATE);
            mSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,REFRESH_TIME_MILLI,0);
            // On connection upon start-up, open terminals 1 and 2.
            mLastPingTime = System.currentTimeMillis();
            mLastPingStatus = true;
            sendCommand(OPEN_1_CMD);
            sendCommand(OPEN_2_CMD);
        }
    }

    /**
     * Checks if the Relay Controller module is still up and running.
     *
     * @return true if the module answered the last ping
     */
    private boolean ping() {
        // First we check if the last ping time is < 500ms. If yes, we leave
        // it un touched and return the last known ping status.
        if (System.currentTimeMillis() - mLastPingTime < REFRESH_TIME_MILLI) {
            return mLastPingStatus;
        }
        // if its been > 500ms, we send the ping command, update the last
        // ping time to now, and return the actual status of the module.
        mLastPingTime = System.currentTimeMillis();
        mLastPingStatus = mSerialPort != null;
        // Send the ping command.
        sendCommand(PING_CMD);
        // The module responds with an 'R' when it is up.
        mLastPingStatus = read() == PING_STATUS_OK;
        return mLastPingStatus;
    }

    public void sendCommand(String cmd) {
        // A command is dropped silently when autoSerialConnection is off or the module is not
        // answering. Each write is followed by a 10 ms pause.
        if (BaseFrame.mConfigs.autoSerialConnection && isConnecting()) {
            byte[] cmdBytes = cmd.getBytes();
            mSerialPort.writeBytes(cmdBytes, cmdBytes.length);
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Only terminals 1 and 2 exist; any other number is ignored.
     */
    public void openTerminal(int terminal) {
        switch(terminal) {
            case 1:
                sendCommand(OPEN_1_CMD);
                break;
            case 2:
                sendCommand(OPEN_2_CMD);
                break;
        }

    }
    public void closeTerminal(int terminal) {
        switch(terminal) {
            case 1:
                sendCommand(CLOSE_1_CMD);
                break;
            case 2:
                sendCommand(CLOSE_2_CMD);
                break;
        }

    }

    private byte read() {
        if (isConnecting()) {
            byte[] ret = new byte[1];
            mSerialPort.readBytes(ret, 1);
            return ret[0];
        }
        // -1 never equals 'R', so a failed read counts as a failed ping.
        return -1;
    }

    /**
     * Besides checking, this may open the port and send a ping. It shows the "No Relay Controller
     * Detected!" dialog on every failed call, including nested ones from sendCommand and read.
     */
    public boolean isConnecting() {
        if (mSerialPort == null) {
            init();
        }
        if (ping()) {
            return true;
        }
        BaseFrame.showMessageDialog("No Relay Controller Detected!");
        return false;
    }
}
