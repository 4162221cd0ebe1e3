/*
 * Gives every app test one shared FinanceServer and a clean start. Before each test it clears the
 * server's failing paths and request log and routes the app to the server's port. Tests then poll
 * with waitFor and inspect the log with requested.
 */
package testsupport;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import stubserver.FinanceServer;
import stubserver.Routing;

/**
 * Base of the app tests: one stand-in finance server per JVM (Robolectric sandbox), the app's https
 * requests routed to it, and a wait for the app's background threads.
 */
public abstract class AppTestBase {
    protected static FinanceServer server;
    private static int port;

    @Before
    public void routeToServer() throws IOException {
        // A static field lives as long as its class loader, so the server starts once and later
        // tests reuse it and its port.
        if (server == null) {
            server = new FinanceServer();
            port = server.start(0);
        }
        server.failing.clear();
        synchronized (server.requests) {
            server.requests.clear();
        }
        Routing.install(port);
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs whatever background work has posted back, before the
            // condition is checked.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the server saw a request whose host + path + query contains part. */
    protected static boolean requested(String part) {
        // The log is read under the same lock that the clears take.
        synchronized (server.requests) {
            for (String r : server.requests) if (r.contains(part)) return true;
        }
        return false;
    }
}
