/*
 * Test helper that owns one ContentServer with a temporary content folder and devices file, plus
 * two ports picked once at construction. Because the paths and ports stay fixed, close followed by
 * start(limit) rebuilds the server in place with a new device limit while keeping the registered
 * devices. await is the shared wait the Robolectric tests use for background work.
 */
package su.obvaza.ads.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** The content-server stand-in from stubs/, started on free local ports with its own folders. */
final class StandIn implements AutoCloseable {

    final Path content;
    final Path devices;
    final int restPort;
    final int syncPort;
    ContentServer server;

    StandIn(int deviceLimit) throws IOException {
        Path dir = Files.createTempDirectory("stand-in");
        content = Files.createDirectories(dir.resolve("content"));
        devices = dir.resolve("devices.tsv");
        restPort = freePort();
        syncPort = freePort();
        start(deviceLimit);
    }

    void start(int deviceLimit) throws IOException {
        server = new ContentServer(content, restPort, syncPort, deviceLimit, devices);
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is then closed and only the number
     * is returned. Tests also use such a port as one where nothing is listening.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Idling runs callbacks that background threads posted to the main looper, and the 50
            // ms sleep gives those threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
