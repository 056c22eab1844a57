package com.sollavan.android.cobo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollavan.android.cobo.application.CoboApp;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cobo.CoboServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port of this
 * machine, where the app's server setting is pointed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CoboServer server;

    @Before
    public void startServer() throws Exception {
        server = new CoboServer(0).start();
        CoboApp.SERVER_URL = server.url() + "/api";
        CoboApp.WORDPRESS_SERVER_URL = server.url() + "/wp";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
