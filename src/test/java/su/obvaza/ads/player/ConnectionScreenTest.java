package su.obvaza.ads.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import su.obvaza.ads.player.foreground.ForegroundService;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.model.DsProperties;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreenTest {

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();

    private static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void fill(MainActivity activity, String port) {
        type(activity, R.id.nameInput, "Hall screen");
        type(activity, R.id.hostInput, "localhost");
        type(activity, R.id.portInput, port);
        type(activity, R.id.passwordInput, "4321");
    }

    @Test
    public void firstConnectRegistersSavesAndOpensPlayer() throws Exception {
        try (StandIn standIn = new StandIn(5)) {
            DsProperties properties = app.getHandler().getHomeDirectory().getProperties();
            properties.setSyncPort(String.valueOf(standIn.syncPort));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            fill(activity, String.valueOf(standIn.restPort));
            activity.findViewById(R.id.connectBtn).performClick();
            StandIn.await(activity::isFinishing);

            assertNotNull(properties.getDeviceId());
            assertEquals("localhost", properties.getCsHost());
            assertEquals(String.valueOf(standIn.restPort), properties.getRestPort());
            assertEquals("4321", properties.getMenuPassword());
            assertEquals("Hall screen", properties.getName());
            assertTrue(java.nio.file.Files.readString(standIn.devices).startsWith(properties.getDeviceId()));
            assertNotNull(CrossPlatformStorage.open(app.getHandler().getHomeDirectory().getKeyStorageFile(), "ds-player-keystore").get());
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(app.getHandler().getHomeDirectory().getRootDir().toString(), player.getStringExtra("root_dir"));
        }
    }
}
