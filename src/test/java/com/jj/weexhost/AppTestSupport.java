/*
 * Shared helpers for the Robolectric tests. server() starts or reuses one BackendServer at
 * BuildConfig.SERVER_URL, and waitFor polls a condition while draining the main looper. The two
 * JSCallback classes record what pages are answered: Answers keeps every invocation, while Once
 * behaves as a callback released by its first invoke.
 */
package com.jj.weexhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests share: the backend stand-in at BuildConfig.SERVER_URL (one per test JVM) and a
 * wait that runs the main looper while answers come in on network threads.
 */
public final class AppTestSupport {
    /**
     * System property key whose value is the stop action of the server currently holding the port;
     * system properties are JVM-wide, unlike the static fields below.
     */
    private static final String LIVE_SERVER = "ywt.test.liveServer";
    private static BackendServer server;
    private static Runnable stopServer;

    private AppTestSupport() {
    }

    public static synchronized BackendServer server() throws IOException {
        // Each Robolectric sandbox (one per graphics mode) has its own copy of this class: the
        // server holding the port is known JVM-wide by its stop action, and another sandbox's
        // server is stopped before this one starts its own.
        Object live = System.getProperties().get(LIVE_SERVER);
        // Identity comparison: live differs from this copy's stopServer when this copy has started
        // nothing or another copy started a server later, and in both cases any server in the
        // property is stopped before a new one starts.
        if (server == null || live != stopServer) {
            if (live instanceof Runnable) {
                ((Runnable) live).run();
            }
            BackendServer started = BackendServer.start(BuildConfig.SERVER_URL);
            server = started;
            // The method reference is created once and stored both here and in the property, so
            // the identity check above recognises it on later calls.
            stopServer = started::stop;
            System.getProperties().put(LIVE_SERVER, stopServer);
        }
        return server;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Times out after 15 seconds; each round idles the main looper so posted UI work runs,
        // then sleeps 10 ms to let network threads progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds, so UI work posted with the last answer runs
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's callback: keeps every answer it gets, from any thread. */
    public static final class Answers implements JSCallback {
        /**
         * CopyOnWriteArrayList because answers may arrive on network threads while the test thread
         * reads them.
         */
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /** The latest answer, or null before any. */
        public Object last() {
            return got.isEmpty() ? null : got.get(got.size() - 1);
        }

        /** The latest answer, once there is one. */
        public Object await() throws InterruptedException {
            await(1);
            return last();
        }

        /** The count-th answer, once there is one. */
        public Object await(int count) throws InterruptedException {
            waitFor(count + " answers", () -> got.size() >= count);
            // count is 1-based: await(2) waits for two answers and returns the second.
            return got.get(count - 1);
        }
    }

    /** A page's callback as the bridge holds it: released by its first invoke, later answers lost. */
    public static final class Once implements JSCallback {
        public final List<Object> got = new CopyOnWriteArrayList<>();
        private volatile boolean released;

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            // The first invoke is recorded before released is set; after that, both invoke and
            // invokeAndKeepAlive drop their data.
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) got.add(data);
        }
    }
}
