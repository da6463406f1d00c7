/*
 * Drives BrineBoxProxy end to end over a local TCP socket. After BrineBoxStandInPort.connect and
 * BrineBoxProxy.start, a "prepareForTest" line must lead to a BrineBoxReadyForTestEvent with
 * mReadyForTest set on the bus given to setGlobalEventBus, and to an open solenoid on the
 * BrineBoxController singleton. A following "testDone" line must close the solenoid within ten
 * seconds.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.jalradex.controllers.BrineBoxController;
import com.jalradex.controllers.BrineBoxStandInPort;
import com.jalradex.events.BrineBoxReadyForTestEvent;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The analyzer's "prepareForTest" and "testDone" lines to the proxy on TCP 8088, with the brine box stand-in. */
class BrineBoxProxyTest {

    @Test
    void prepareForTestOpensTheSolenoidAndPostsReadyEvent() throws Exception {
        BrineBoxStandInPort.connect();
        BrineBoxController controller = BrineBoxController.getInstance();
        BlockingQueue<BrineBoxReadyForTestEvent> events = new LinkedBlockingQueue<>();
        EventBus eventBus = new EventBus();
        // The anonymous subscriber hands each event to a blocking queue, so the test thread can
        // wait for it with a timeout instead of sleeping.
        eventBus.register(new Object() {
            @Subscribe
            public void onReady(BrineBoxReadyForTestEvent event) {
                events.add(event);
            }
        });
        // The bus is set before the proxy starts, so an event caused by the first line can already
        // reach the queue.
        BrineBoxProxy.setGlobalEventBus(eventBus);
        BrineBoxProxy.start(null);

        try (Socket socket = new Socket("127.0.0.1", 8088)) {
            OutputStream out = socket.getOutputStream();
            // Commands go as newline-terminated ASCII lines, and each is flushed so it leaves at
            // once.
            out.write("prepareForTest\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();

            // poll returns null after 20 seconds without an event, and assertNotNull turns that
            // into a failure.
            BrineBoxReadyForTestEvent event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull(event);
            assertTrue(event.mReadyForTest);
            assertTrue(controller.isSolenoidOpen());

            out.write("testDone\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            long deadline = System.currentTimeMillis() + 10000;
            // No event is awaited for the close, so the solenoid state is polled every 100 ms
            // until it shuts or the ten-second deadline passes.
            while (controller.isSolenoidOpen() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(controller.isSolenoidOpen());
            // Stops the proxy while the client socket is still open; the socket itself closes when
            // the try block ends.
            BrineBoxProxy.shutdown();
        }
    }
}
