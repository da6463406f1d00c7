package com.jalradex.controllers;

import com.jalradex.BaseFrame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the brine box stand-in (stubs/serial/start.sh brinebox) once per test JVM, on a link in a
 * temporary folder, and lets BrineBoxController find it there as its remembered port.
 */
public final class BrineBoxStandInPort {

    private static boolean sConnected;

    private BrineBoxStandInPort() {
    }

    public static synchronized void connect() throws Exception {
        if (sConnected) {
            return;
        }
        Path link = Files.createTempDirectory("brinebox").resolve("ttyBrineBox");
        ProcessBuilder builder = new ProcessBuilder("stubs/serial/start.sh", "brinebox", link.toString()).inheritIO();
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process standIn = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));

        BaseFrame.mConfigs.liquidatorPortId = link.toString();
        CountDownLatch connected = new CountDownLatch(1);
        BrineBoxController controller = BrineBoxController.getInstance();
        controller.setBrineBoxConnectionListener(new BrineBoxController.BrineBoxConnectionCallback() {
            @Override
            public void onBrineBoxConnectedChange(boolean isConnected) {
                if (isConnected) {
                    connected.countDown();
                }
            }

            @Override
            public void onAnalyzerPresenceChange(boolean isAnalyzerConnected) {
            }
        });
        // A program started earlier in this JVM (Main) already monitors; a second monitor would race it.
        Field monitor = BrineBoxController.class.getDeclaredField("mMonitorDevicePresenceFuture");
        monitor.setAccessible(true);
        if (monitor.get(controller) == null) {
            controller.startMonitoringBrineBox();
        }
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("BrineBoxController did not find the stand-in at " + link);
        }
        sConnected = true;
    }
}
