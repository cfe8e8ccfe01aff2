package com.evrirel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrirel.stub.GameServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// What the tests share: the game server stand-in on one port for the whole run, which BuildConfig's
// URLs name before the app reads them, and a main looper that runs while background work ends.
final class Host {
    static GameServer server(File patches, File board) throws Exception {
        if (System.getProperty("evrirel.patches.url") == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            System.setProperty("evrirel.patches.url", "http://127.0.0.1:" + port + "/patches");
            System.setProperty("evrirel.patch.url", "http://127.0.0.1:" + port + "/mobile/");
        }
        return new GameServer(URI.create(System.getProperty("evrirel.patches.url")).getPort(), patches, board);
    }

    // Runs the main looper until done holds, for at most ms of real and looper time.
    static void await(long ms, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
