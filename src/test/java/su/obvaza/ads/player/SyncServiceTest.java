/*
 * Robolectric tests of the sync exchange between the app and a StandIn server cover
 * ForegroundService starting it, folder sync into alternating work directories, and how server
 * rejection or a bad secret ends the connection state. register gets a device id over REST while
 * the sync port points at a free port and stops that exchange. It then points the sync port at the
 * real server, so a later start connects for real. Tests wait on handler state through
 * StandIn.await.
 */
package su.obvaza.ads.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.obvaza.ads.player.connect.AdSyncHandler;
import su.obvaza.ads.player.foreground.ForegroundService;
import su.obvaza.adsync.app.crypto.ProofCalculator;
import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState;
import su.obvaza.adsync.app.exchange.RouterMatcher;
import su.obvaza.adsync.app.model.DsProperties;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
    private final AdSyncHandler handler = app.getHandler();
    private final DsProperties properties = handler.getHomeDirectory().getProperties();

    /** Registers through the handler while no sync server listens, then stops that exchange. */
    private void register(StandIn standIn) throws Exception {
        // With a free port, the exchange that connect begins finds no server and can be stopped
        // before the test starts its own.
        properties.setSyncPort(String.valueOf(StandIn.freePort()));
        assertTrue(handler.connect(null, "localhost", String.valueOf(standIn.restPort), "1", "screen").isRight());
        handler.getExchangeService().stop();
        properties.setSyncPort(String.valueOf(standIn.syncPort));
    }

    @Test
    public void serviceAuthenticatesAndSyncsTheFolder() throws Exception {
        try (StandIn standIn = new StandIn(5)) {
            Files.writeString(standIn.content.resolve("playlist.ini"),
                    "[p1]\nname=Main\nstartDate=unlimited\nendDate=unlimited\nstartTime=unlimited\nendTime=unlimited\n"
                            + "days=Mon,Tue,Wed,Thu,Fri,Sat,Sun\n[p1.t1]\nurl=media/ролик.png\ntimeplay=10\n");
            Files.createDirectories(standIn.content.resolve("media"));
            // Seed 1 keeps the 35000 bytes identical on every run, and the non-ASCII file name
            // exercises the sync path too.
            byte[] big = new byte[35_000];
            new java.util.Random(1).nextBytes(big);
            Files.write(standIn.content.resolve("media/ролик.png"), big);
            Files.writeString(standIn.content.resolve("old.txt"), "old");
            register(standIn);

            // Start id 1 runs the service, which must post a foreground notification and start the
            // exchange.
            var service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            StandIn.await(() -> handler.getExchangeState() == ConnectionState.ACTIVE);
            Path workDir = handler.getHomeDirectory().getRootDir().resolve("workDirB");
            String played = workDir.resolve("media/ролик.png").toAbsolutePath().toString();
            // The synced track is reached through workDirB, and workDirCurrent then names that
            // folder.
            StandIn.await(() -> played.equals(handler.getTimeline().at(LocalDateTime.now()).track().path()));
            assertEquals("work_dir_b", properties.getProperty("workDirCurrent"));
            assertArrayEquals(big, Files.readAllBytes(workDir.resolve("media/ролик.png")));

            // The new file is shorter at 30000 bytes and has one flipped bit at 15000, so the copy
            // must both truncate and rewrite content.
            byte[] changed = java.util.Arrays.copyOf(big, 30_000);
            changed[15_000] ^= 1;
            Files.write(standIn.content.resolve("media/ролик.png"), changed);
            Files.delete(standIn.content.resolve("old.txt"));
            // syncAll pushes the change: syncDir matches the server and old.txt is removed there.
            // The app then switches workDirCurrent to work_dir_a, whose copy also lacks old.txt.
            standIn.server.syncAll();
            Path syncDir = handler.getHomeDirectory().getSyncDir();
            assertArrayEquals(changed, Files.readAllBytes(syncDir.resolve("media/ролик.png")));
            assertFalse(Files.exists(syncDir.resolve("old.txt")));
            StandIn.await(() -> "work_dir_a".equals(properties.getProperty("workDirCurrent")));
            assertFalse(Files.exists(handler.getHomeDirectory().getRootDir().resolve("workDirA/old.txt")));

            // After the exchange is stopped, server changes no longer reach syncDir. A second
            // startCommand leaves the state CLOSED, and the 500 ms sleep gives any reconnect time
            // to show.
            handler.getExchangeService().stop();
            Files.writeString(standIn.content.resolve("late.txt"), "late");
            standIn.server.syncAll();
            assertFalse(Files.exists(syncDir.resolve("late.txt")));
            service.startCommand(0, 2);
            Thread.sleep(500);
            assertEquals(ConnectionState.CLOSED, handler.getExchangeState());
        }
    }

    @Test
    public void aConnectionTheServerRejectsEndsItsResult() throws Exception {
        try (StandIn standIn = new StandIn(5)) {
            register(standIn);
            // After a restart with limit 0, a direct CommunicationChannel connect fails its future
            // with LIMIT_REACHED as the cause message and leaves the state REJECTED.
            standIn.close();
            standIn.start(0);
            var channel = new CommunicationChannel(properties.getDeviceId(),
                    new ProofCalculator(new SecretKeySpec(new byte[32], "AES")), new RouterMatcher());
            var result = channel.connect("localhost", standIn.syncPort);
            var error = assertThrows(ExecutionException.class, () -> result.get(30, TimeUnit.SECONDS));
            assertEquals("LIMIT_REACHED", error.getCause().getMessage());
            assertEquals(ConnectionState.REJECTED, channel.getState());
            channel.close();
        }
    }

    @Test
    public void aDeviceWithTheWrongSecretIsRefused() throws Exception {
        try (StandIn standIn = new StandIn(5)) {
            register(standIn);
            standIn.close();
            // While the server is down, the second column of the device's row is overwritten with
            // another 32-byte Base64 value. Restarted with limit 5, the server then refuses the
            // device and the state ends REFUSED.
            String[] device = Files.readString(standIn.devices).trim().split("\t");
            device[1] = java.util.Base64.getEncoder().encodeToString(new byte[32]);
            Files.writeString(standIn.devices, String.join("\t", device) + "\n");
            standIn.start(5);
            Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
            StandIn.await(() -> handler.getExchangeState() == ConnectionState.REFUSED);
        }
    }
}
