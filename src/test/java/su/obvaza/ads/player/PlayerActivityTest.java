/*
 * Robolectric tests cover what PlayerActivity hands the Media3 player for a given content folder,
 * how timeline rebuilds swap the item, and the password-guarded menu. content writes a
 * playlist.ini with one hour-long track, plus a small media file, into a folder under the home
 * root. Tests either open the activity on that root or pass the folder to the timeline's rebuild.
 * open and idle advance the main looper 250 ms so posted playback work runs before the assertions.
 */
package su.obvaza.ads.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import su.obvaza.ads.player.connect.AdSyncHandler;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
    private final AdSyncHandler handler = app.getHandler();
    private final Path root = handler.getHomeDirectory().getRootDir();

    private PlayerActivity open() {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("root_dir", root.toString());
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // idleFor also advances Robolectric's clock, so delayed tasks due within 250 ms run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static MediaItem.LocalConfiguration playing(PlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration;
    }

    /** The tracks last an hour each from midnight, so a segment's offset is the time into the hour. */
    private static long offsetIntoHourMs() {
        // Example: at 10:15:30.500 the time of day is 36930500 ms, and modulo 3600000 that leaves
        // 930500 ms.
        return LocalTime.now().toNanoOfDay() / 1_000_000 % 3_600_000;
    }

    private Path content(String dir, String track, String url) throws Exception {
        Path folder = Files.createDirectories(root.resolve(dir));
        // The playlist section is [p] and its single track is [p.<track>], whose url is relative
        // to the folder. Unlimited dates and times plus all seven days keep the track scheduled at
        // any moment.
        Files.writeString(folder.resolve("playlist.ini"), "[p]\nname=P\nstartDate=unlimited\nendDate=unlimited\n"
                + "startTime=unlimited\nendTime=unlimited\ndays=Mon,Tue,Wed,Thu,Fri,Sat,Sun\n"
                + "[p." + track + "]\nurl=" + url + "\ntimeplay=3600\n");
        // Only the file's presence matters to these tests, not what it contains.
        Files.write(folder.resolve(url), new byte[]{1, 2, 3});
        return folder;
    }

    @Test
    public void withoutContentThePlaceholderImagePlays() {
        PlayerActivity activity = open();
        // With no content folder, the player gets a bundled logo image with a positive display
        // duration.
        assertTrue(playing(activity).uri.getPath().endsWith("obvaza_logo.png"));
        assertTrue(playing(activity).imageDurationMs > 0);
    }

    @Test
    public void timelineEventsReachThePlayerWithTheirOffsets() throws Exception {
        content("workDirA", "image", "a.png");
        PlayerActivity activity = open();
        MediaItem.LocalConfiguration image = playing(activity);
        assertEquals(root.resolve("workDirA/a.png").toString(), image.uri.getPath());
        // An image plays for the rest of its hour: the duration is 3600000 minus the offset,
        // within 2 s of drift, and the position starts at 0.
        assertEquals(3_600_000 - offsetIntoHourMs(), image.imageDurationMs, 2_000);
        assertEquals(0, player(activity).getCurrentPosition());
        // Once the clock runs past that duration, playback ends in STATE_IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(image.imageDurationMs + 1));
        assertEquals(Player.STATE_IDLE, player(activity).getPlaybackState());

        // After rebuilding with a video, the player seeks into it by the offset into the hour
        // instead of starting at 0 as it does for an image.
        handler.getTimeline().rebuild(content("new", "clip", "clip.mp4"));
        idle();
        assertEquals(root.resolve("new/clip.mp4").toString(), playing(activity).uri.getPath());
        assertEquals(offsetIntoHourMs(), player(activity).getCurrentPosition(), 2_000);

        // A playlist whose file was deleted shows a not-found toast with the full path and keeps
        // the previous clip playing.
        Path missing = content("gone", "lost", "lost.png");
        Files.delete(missing.resolve("lost.png"));
        handler.getTimeline().rebuild(missing);
        idle();
        assertEquals("Файл не найден: " + missing.resolve("lost.png"), ShadowToast.getTextOfLatestToast());
        assertEquals(root.resolve("new/clip.mp4").toString(), playing(activity).uri.getPath());
    }

    @Test
    public void menuOpensOnlyWithThePassword() {
        handler.getHomeDirectory().getProperties().setMenuPassword("1234");
        PlayerActivity activity = open();
        View menuButton = activity.findViewById(R.id.menuButton);
        // Tapping the hotspot reveals the menu button, which hides again after 5 s of clock time
        // without use.
        activity.findViewById(R.id.menuHotspot).performClick();
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, menuButton.getVisibility());

        activity.findViewById(R.id.menuHotspot).performClick();
        // Cancelling the password dialog returns to the player with the menu button still visible.
        menuButton.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, menuButton.getVisibility());

        // A back press also opens the password dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        TextInputEditText input = ConnectionScreenTest.find(decor, TextInputEditText.class);
        // A wrong password sets the layout error and keeps the dialog open. The right one opens
        // MainActivity with the form extra and finishes the player.
        input.setText("0000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Неверный пароль", ConnectionScreenTest.find(decor, TextInputLayout.class).getError());
        assertTrue(dialog.isShowing());
        input.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra(MainActivity.EXTRA_SHOW_CONNECTION_FORM, false));
        assertTrue(activity.isFinishing());
    }
}
