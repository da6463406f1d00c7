/*
 * Runs a single TCP server on port 8088 whose accept thread hands each connection to the shared IO
 * thread pool, which reads it line by line. The line "prepareForTest" asks BrineBoxController to
 * scan, with a callback that posts a BrineBoxReadyForTestEvent on the injected event bus;
 * "testDone" reports the scan finished. All state is static and shared by the caller, the accept
 * thread and the reader tasks, with mRunning gating every loop. When a reader sees end of stream
 * or a socket error, it calls the listener's disconnect callback and then shutdown(), which clears
 * mRunning and closes the server socket.
 */
package com.jalradex.utils;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.ThreadUtils;
import com.jalradex.controllers.BrineBoxController;
import com.jalradex.events.BrineBoxReadyForTestEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket server that receives scan commands from a BrineBox analyzer.
 */
public class BrineBoxProxy {
	
    private final static Logger LOGGER = LoggerFactory.getLogger(BrineBoxProxy.class.getSimpleName());

	private static final int PORT = 8088;
    private static final String CMD_PREPARE_FOR_TEST = "prepareForTest";
    private static final String CMD_TEST_DONE = "testDone";
    
	/**
	 * Set to true only after bind succeeds, so a failed start leaves the server stopped and start
	 * can be called again.
	 */
	private static boolean mRunning = false;
    
	private static ServerSocket mServerSocket;
	private static ListenerThread mListenThread;
	private static BrineBoxListener mListener;
    @Inject
    private static EventBus mGlobalEventBus;
	
    @Inject
    public static void setGlobalEventBus(EventBus eventBus) {
    	mGlobalEventBus = eventBus;
    }
    
	public interface BrineBoxListener {
		
		void onBrineBoxAnalyzerDisconnected();
	}
	
	/**
	 * A second call while running only logs, and it keeps the earlier listener. If binding fails,
	 * for example because port 8088 is in use, the error is logged and no accept thread is
	 * created.
	 */
	public static void start(BrineBoxListener listener) {
		
		if (mRunning) {
			LOGGER.info("Server already running");
			return;
		}
		
		mListener = listener;

		try {
			mServerSocket = new ServerSocket();
			// Enabling address reuse before bind lets a restarted server rebind the port while
			// sockets from an earlier run are still in TIME_WAIT.
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(new InetSocketAddress(PORT));
			LOGGER.info("Server started listening on {}", mServerSocket.getLocalSocketAddress());
			mRunning = true;
		} catch (IOException e) {
			LOGGER.error("Could not open socket:", e);
			return;
		}
		
		mListenThread = new ListenerThread();
		mListenThread.setName("BrineBoxProxy Listen " + mServerSocket.getLocalSocketAddress());
		mListenThread.start();
	}

    public static boolean isRunning() {
    	return mRunning;
    }
    
	/**
	 * Clearing mRunning before closing the server socket matters. The close makes a blocked accept
	 * throw SocketException, and the accept thread then sees mRunning false and leaves its loop.
	 * The join waits for that exit.
	 */
	public static void shutdown() {

		if (mRunning) {

			mRunning = false;

			try {
				mServerSocket.close();
			} catch (IOException e) {
				LOGGER.error("Could not close socket:", e);
			}

			try {
				mListenThread.join();
				mListenThread = null;
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			}

			LOGGER.info("Server shutdown");
		}
	}
	
	/**
	 * mSocket holds only the most recently accepted connection, so this thread's own shutdown
	 * closes just that one socket.
	 */
	private static class ListenerThread extends Thread {

		Socket mSocket;
		
		@Override
		public void run() {

			while (mRunning) {

				try {
					LOGGER.info("waiting in accept on {}", mServerSocket.getLocalSocketAddress());
					mSocket = mServerSocket.accept();
					final Socket socket = mSocket;
					LOGGER.info("accepting connection from: {}, send buffer: {}, recv buffer: {}", mSocket.getRemoteSocketAddress(), mSocket.getSendBufferSize(), mSocket.getReceiveBufferSize());

					// Reading happens on a pool thread so the accept loop can return at once to
					// wait for the next connection.
					ThreadUtils.IO_THREADS.execute(() -> {

						String userInput;

						try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

							while (mRunning && !socket.isClosed()) {

								LOGGER.info("waiting for input...");

								// readLine blocks until a full line arrives; null means the
								// analyzer closed its end of the connection.
								userInput = inputReader.readLine();

								if (userInput != null) {

									LOGGER.info("input: {}", userInput);
									
									if (userInput.equals(CMD_PREPARE_FOR_TEST)) {
									    // The ready event is posted whenever BrineBoxController
									    // runs this runnable, not at this point in the read loop.
									    Runnable doScanRunnable = () -> {
									        LOGGER.info("BrineBox is ready");
									        mGlobalEventBus.post(new BrineBoxReadyForTestEvent(true));
									    };
									    BrineBoxController.getInstance().doScan(doScanRunnable);
									} else if (userInput.equals(CMD_TEST_DONE)) {
									    BrineBoxController.getInstance().onScanFinished();
									}

								} else {

									if (mListener != null) {
										mListener.onBrineBoxAnalyzerDisconnected();
									}

									BrineBoxProxy.shutdown();
									break;
								}
							}

						} catch (SocketException e) {

							// Reached when the client socket fails or is closed while readLine is
							// blocked. The disconnect is reported the same way as end of stream.
							LOGGER.info("shutting down: {}", e.getMessage());
							if (mListener != null) {
								mListener.onBrineBoxAnalyzerDisconnected();
							}

							BrineBoxProxy.shutdown();
						} catch (IOException e) {
							LOGGER.error("", e);
						}
					});

				} catch (SocketException e) {

					// After BrineBoxProxy.shutdown closes the server socket, accept lands here
					// with mRunning already false. The shutdown call then does nothing, and the
					// loop ends.
					LOGGER.info("ListenerThread shutting down: {}", e.getMessage());
					if (mListener != null) {
						mListener.onBrineBoxAnalyzerDisconnected();
					}
					BrineBoxProxy.shutdown();

				} catch (IOException e) {
					LOGGER.error("IOException - shutting down", e);
					if (mListener != null) {
						mListener.onBrineBoxAnalyzerDisconnected();
					}
					BrineBoxProxy.shutdown();
				}
			}

			// Calls this thread's own shutdown, which closes the last accepted client socket, not
			// BrineBoxProxy.shutdown.
			shutdown();
		}

		public void shutdown() {
			try {
				LOGGER.error("closing: {}", mSocket);
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			
		}
	}
}
