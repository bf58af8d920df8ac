package com.jj.weexhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests share: the backend stand-in at BuildConfig.SERVER_URL (one per test JVM) and a
 * wait that runs the main looper while answers come in on network threads.
 */
public final class AppTestSupport {
    private static final String SERVER_KEY = "ywt.test.backend";
    private static BackendServer server;

    private AppTestSupport() {
    }

    /**
     * The backend stand-in at SERVER_URL. Robolectric runs a class of another graphics mode in a
     * sandbox of its own, with its own copy of this class: the server another sandbox started
     * (kept in the system properties) is stopped first, so the port is free.
     */
    public static synchronized BackendServer server() throws IOException {
        Object running = System.getProperties().get(SERVER_KEY);
        if (server == null || running != server) {
            if (running != null) {
                try {
                    running.getClass().getMethod("stop").invoke(running);
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
            server = BackendServer.start(BuildConfig.SERVER_URL);
            System.getProperties().put(SERVER_KEY, server);
        }
        return server;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
