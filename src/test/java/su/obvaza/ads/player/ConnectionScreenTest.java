/*
 * Robolectric tests drive MainActivity's connection form, the sync-port dialog and BootReceiver
 * against the app's shared AdSyncHandler and StandIn content servers on local ports. Each test
 * reads and writes the same DsProperties the activity uses, so setting a property before building
 * the activity is how a test picks the form's initial values or makes the device count as
 * registered. Helpers fill the form, read the error banner and field errors, and find views inside
 * dialogs, while register calls the handler directly to get a device id without the UI. Waits on
 * background work go through StandIn.await, which pumps the main looper.
 */
package su.obvaza.ads.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import su.obvaza.ads.player.boot.BootReceiver;
import su.obvaza.ads.player.connect.AdSyncHandler;
import su.obvaza.ads.player.foreground.ForegroundService;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState;
import su.obvaza.adsync.app.model.DsProperties;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreenTest {

    /**
     * Robolectric creates the application anew for each test method, and these tests expect the
     * properties to start without a device id, as formErrorsShowAndSaveNothing asserts.
     */
    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
    private final AdSyncHandler handler = app.getHandler();
    private final DsProperties properties = handler.getHomeDirectory().getProperties();

    /**
     * The extra makes MainActivity show the form even when a device id is saved. setup() runs the
     * activity through create, start and resume, so the fields are already filled from the
     * properties.
     */
    private static MainActivity openForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_CONNECTION_FORM, true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void fill(MainActivity activity, String name, String port) {
        view(activity, R.id.nameInput).setText(name);
        view(activity, R.id.hostInput).setText("localhost");
        view(activity, R.id.portInput).setText(port);
        view(activity, R.id.passwordInput).setText("4321");
    }

    /**
     * Returns the banner text only while the banner is visible and null otherwise, so a stale
     * message left in errorText does not count.
     */
    private static String banner(MainActivity activity) {
        return activity.findViewById(R.id.errorBanner).getVisibility() == View.VISIBLE
                ? view(activity, R.id.errorText).getText().toString() : null;
    }

    private static CharSequence fieldError(MainActivity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    /**
     * Searches depth-first with the root checked first and returns the first view of the type, or
     * null. The tests reach dialog fields through the dialog's decor view this way.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Registers with the device id saved at call time, which is null before the first
     * registration, and returns the id from the right side. orElseThrow fails the test with
     * NoSuchElementException when a ConnectionError comes back instead.
     */
    private String register(StandIn standIn, String host) throws Exception {
        return handler.connect(properties.getDeviceId(), host, String.valueOf(standIn.restPort), "1", "screen").getRight().orElseThrow();
    }

    @Test
    public void appComesUpWithTheSavedForm() {
        // The home directory sits under filesDir/player-ads, and the key storage file exists
        // before anything has been saved.
        java.nio.file.Path root = handler.getHomeDirectory().getRootDir();
        assertEquals(new java.io.File(app.getFilesDir(), "player-ads").toPath(), root);
        assertTrue(Files.isRegularFile(root.resolve("keyStorage")));
        properties.setCsHost("screens.local");
        properties.setRestPort("8080");
        properties.setMenuPassword("77");
        properties.setName("Lobby");
        // The properties file must exist once the setters have run, before any activity reads it.
        assertTrue(Files.isRegularFile(root.resolve("properties")));
        MainActivity activity = openForm();
        assertEquals("screens.local", view(activity, R.id.hostInput).getText().toString());
        assertEquals("8080", view(activity, R.id.portInput).getText().toString());
        assertEquals("77", view(activity, R.id.passwordInput).getText().toString());
        assertEquals("Lobby", view(activity, R.id.nameInput).getText().toString());
        // Connect is enabled only while the required fields are filled, and clearing the host
        // disables it again.
        assertTrue(activity.findViewById(R.id.connectBtn).isEnabled());
        view(activity, R.id.hostInput).setText("");
        assertFalse(activity.findViewById(R.id.connectBtn).isEnabled());
    }

    @Test
    public void firstConnectRegistersSavesAndOpensPlayer() throws Exception {
        // A limit of 5 lets registration succeed. The sync port is pointed at this server first,
        // so the exchange started after registration reaches it.
        try (StandIn standIn = new StandIn(5)) {
            properties.setSyncPort(String.valueOf(standIn.syncPort));
            // Because overlay permission is granted, the activity goes straight to the player
            // without asking for it.
            ShadowSettings.setCanDrawOverlays(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            fill(activity, "Hall screen", String.valueOf(standIn.restPort));
            activity.findViewById(R.id.connectBtn).performClick();
            // Connect works in the background, and the activity finishing marks that registration
            // succeeded and the player was launched.
            StandIn.await(activity::isFinishing);

            // The server's devices file is tab-separated, with the device id in the first column.
            assertTrue(Files.readString(standIn.devices).startsWith(properties.getDeviceId() + "\t"));
            assertEquals("localhost", properties.getCsHost());
            assertEquals(String.valueOf(standIn.restPort), properties.getRestPort());
            assertEquals("4321", properties.getMenuPassword());
            assertEquals("Hall screen", properties.getName());
            // Opening the key storage with the app's password must give a value, showing that
            // registration left it readable.
            assertNotNull(CrossPlatformStorage.open(handler.getHomeDirectory().getKeyStorageFile(), "ds-player-keystore").get());
            assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(handler.getHomeDirectory().getRootDir().toString(), player.getStringExtra("root_dir"));
        }
    }

    @Test
    public void formErrorsShowAndSaveNothing() throws Exception {
        // A device limit of 0 makes this server refuse every registration, which produces the
        // licence-limit banner further down.
        try (StandIn full = new StandIn(0)) {
            MainActivity activity = openForm();
            View connect = activity.findViewById(R.id.connectBtn);
            // A name of only spaces counts as empty, so connect stays disabled.
            fill(activity, "  ", "8080");
            assertFalse(connect.isEnabled());

            String range = "Порт должен быть от 1 до 65535";
            // Each pair is a port and its expected field error: 0 and 70000 fail the 1 to 65535
            // range and abc fails parsing. Connect stays enabled because the port is only checked
            // on click.
            for (String[] port : new String[][]{{"0", range}, {"70000", range}, {"abc", "Некорректный порт"}}) {
                fill(activity, "screen", port[0]);
                assertTrue(connect.isEnabled());
                connect.performClick();
                assertEquals("Ошибка ввода", banner(activity));
                assertEquals(port[1], fieldError(activity, R.id.portInputLayout));
            }
            // Invalid input never reaches the server, so its devices file is never created.
            assertFalse(Files.exists(full.devices));

            // A port just released by freePort has no listener, so the request fails and the
            // server-error banner appears.
            fill(activity, "screen", String.valueOf(StandIn.freePort()));
            connect.performClick();
            StandIn.await(() -> "Ошибка сервера".equals(banner(activity)));
            assertTrue(connect.isEnabled());
            // The name field stays visible because no device id has been saved yet.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.nameInputLayout).getVisibility());

            fill(activity, "screen", String.valueOf(full.restPort));
            connect.performClick();
            StandIn.await(() -> "Превышен лимит лицензий".equals(banner(activity)));
            assertTrue(connect.isEnabled());
            // A refused registration leaves the properties untouched: there is no id and no saved
            // port.
            assertNull(properties.getDeviceId());
            assertNull(properties.getRestPort());
        }
    }

    @Test
    public void knownDeviceKeepsItsIdAndRegistersWithAnotherServer() throws Exception {
        try (StandIn first = new StandIn(5); StandIn second = new StandIn(5)) {
            properties.setSyncPort(String.valueOf(StandIn.freePort()));
            // Registering again with the same id returns it unchanged and adds no second row.
            String id = register(first, "localhost");
            assertEquals(id, register(first, "localhost"));
            assertEquals(1, Files.readAllLines(first.devices).size());

            // register reads the id from the properties on every call. After registering with a
            // second server under another host, the saved id is that server's.
            String secondId = register(second, "127.0.0.1");
            assertTrue(Files.readString(second.devices).startsWith(secondId + "\t"));
            assertEquals(secondId, properties.getDeviceId());
            // Registering again at the same server under a different host name still gives the
            // same id and a single row, and the last host is the one saved.
            assertEquals(secondId, register(second, "localhost"));
            assertEquals(1, Files.readAllLines(second.devices).size());
            assertEquals("localhost", properties.getCsHost());
        }
    }

    @Test
    public void syncPortDialogValidatesSavesAndRestartsTheExchange() throws Exception {
        try (StandIn standIn = new StandIn(5)) {
            properties.setSyncPort(String.valueOf(StandIn.freePort()));
            // Registering gives the device an id. Setting the sync port to 7000 afterwards gives
            // the dialog a known value to show.
            register(standIn, "localhost");
            properties.setSyncPort("7000");
            MainActivity activity = openForm();
            activity.findViewById(R.id.settingsButton).performClick();
            // The click only posts the dialog, so the main looper is idled to show it before
            // getLatestDialog.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextInputEditText input = find(dialog.getWindow().getDecorView(), TextInputEditText.class);
            assertEquals("7000", input.getText().toString());

            // Empty and out-of-range ports leave an error on the input layout and keep the dialog
            // open, so the positive button does not dismiss on bad input.
            for (String port : new String[]{"", "70000"}) {
                input.setText(port);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                assertNotNull(find(dialog.getWindow().getDecorView(), TextInputLayout.class).getError());
                assertTrue(dialog.isShowing());
            }
            input.setText(String.valueOf(standIn.syncPort));
            // A valid port closes the dialog, saves the port and restarts the exchange, which then
            // reaches ACTIVE against the server's sync port.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(String.valueOf(standIn.syncPort), properties.getSyncPort());
            StandIn.await(() -> handler.getExchangeState() == ConnectionState.ACTIVE);

            activity.findViewById(R.id.settingsButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            // Confirming the unchanged port closes the dialog and leaves the exchange ACTIVE.
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(again.isShowing());
            assertEquals(ConnectionState.ACTIVE, handler.getExchangeState());
        }
    }

    @Test
    public void settingsButtonShowsItsWordReadableAndUnscaled() {
        ImageButton button = openForm().findViewById(R.id.settingsButton);
        Bitmap word = ((BitmapDrawable) button.getDrawable()).getBitmap();
        float[] matrix = new float[9];
        button.getImageMatrix().getValues(matrix);
        // A scale of 1 in the image matrix, and a button at least as wide as the drawable, mean
        // the word bitmap is drawn at its own size.
        assertEquals(1f, matrix[Matrix.MSCALE_X], 0.01f);
        assertEquals(1f, matrix[Matrix.MSCALE_Y], 0.01f);
        assertTrue(button.getWidth() >= button.getDrawable().getIntrinsicWidth());

        // The pixel at x=2 on the middle row is taken as the shape colour. It must be opaque and
        // have a contrast above 3 against white.
        int middle = word.getHeight() / 2;
        int shape = word.getPixel(2, middle);
        assertEquals(0xFF, Color.alpha(shape));
        assertTrue(ColorUtils.calculateContrast(shape, Color.WHITE) > 3);
        // The highest contrast of any middle-row pixel against the shape colour must exceed 4.5,
        // which the test takes as readable lettering.
        double letters = 0;
        for (int x = 0; x < word.getWidth(); x++) {
            letters = Math.max(letters, ColorUtils.calculateContrast(word.getPixel(x, middle), shape));
        }
        assertTrue(letters > 4.5);
    }

    @Test
    public void stateLabelShowsTheChannelState() throws Exception {
        // Before any registration the label shows the disconnected state.
        assertEquals("Обмен отключен", view(openForm(), R.id.exchangeStateValue).getText().toString());
        // A limit of 1 lets one device register. With the sync port pointed at a free port nothing
        // answers, so the label shows the searching state.
        try (StandIn standIn = new StandIn(1)) {
            properties.setSyncPort(String.valueOf(StandIn.freePort()));
            register(standIn, "localhost");
            assertEquals("Поиск сервера", view(openForm(), R.id.exchangeStateValue).getText().toString());

            // Pointing at the server's sync port and restarting the exchange brings it to ACTIVE.
            properties.setSyncPort(String.valueOf(standIn.syncPort));
            handler.getExchangeService().restart();
            StandIn.await(() -> handler.getExchangeState() == ConnectionState.ACTIVE);
            assertEquals("Установлено подключение", view(openForm(), R.id.exchangeStateValue).getText().toString());

            // close followed by start(0) rebuilds the server on the same ports and devices file
            // with a limit of 0. The reconnect is then rejected, which gives REJECTED.
            standIn.close();
            standIn.start(0);
            handler.getExchangeService().restart();
            StandIn.await(() -> handler.getExchangeState() == ConnectionState.REJECTED);
            assertEquals("Сервер отклонил подключение", view(openForm(), R.id.exchangeStateValue).getText().toString());
        }
    }

    @Test
    public void registeredDeviceStartsThePlayerOnceOverlayIsAllowed() {
        // Any saved device id makes MainActivity skip the form.
        properties.setDeviceId("device-1");
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without overlay permission, the activity first opens the system overlay settings for a
        // result.
        var request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Returning from settings with permission granted starts PlayerActivity and finishes the
        // asking activity.
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(PlayerActivity.class.getName(), shadowOf(asking).getNextStartedActivity().getComponent().getClassName());
        assertTrue(asking.isFinishing());

        // With permission already granted, startup goes straight to the player and also starts
        // ForegroundService.
        MainActivity direct = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PlayerActivity.class.getName(), shadowOf(direct).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The form extra keeps the activity open, and for a registered device the name field is
        // hidden.
        MainActivity form = openForm();
        assertFalse(form.isFinishing());
        assertEquals(View.GONE, form.findViewById(R.id.nameInputLayout).getVisibility());
    }

    @Test
    public void bootStartsMainActivityOnlyForARegisteredDevice() {
        // A boot without a device id starts nothing.
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());

        properties.setDeviceId("device-1");
        // Only BOOT_COMPLETED is acted on, so package-replaced starts nothing even for a
        // registered device.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from a receiver's context, not from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(handler.getHomeDirectory().getRootDir().toString(), started.getStringExtra("root_dir"));
    }
}
