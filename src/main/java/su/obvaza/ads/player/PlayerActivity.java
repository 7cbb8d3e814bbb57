/*
 * Plays a schedule of video and image files full screen with a muted ExoPlayer that loops one item
 * at a time. In onCreate the activity sets up the player and menu access, then starts a
 * TimelineEngine whose LiveData events, observed on this activity's lifecycle, reach
 * onTimelineEvent. Each event replaces the media item and posts a stop for when the segment's
 * remaining time runs out. Before each switch the visible frame is copied into a reused bitmap
 * shown in an overlay ImageView, and the player listener hides that overlay once the new item
 * shows. A hidden hotspot, the menu button and Back all lead to a password dialog that returns to
 * MainActivity's connection form.
 */
package su.obvaza.ads.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.ui.PlayerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import su.obvaza.ads.player.connect.AdSyncHandler;
import su.obvaza.ads.player.core.TimelineEngine;
import su.obvaza.ads.player.core.TimelineEvent;
import su.obvaza.adsync.app.core.Playlist;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.core.WorkDirRotator;
import su.obvaza.adsync.app.model.HomeDirectory;

public class PlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ImageView freezeImageView;
    /**
     * Set to null in onDestroy; posted runnables and timeline events check for null before using
     * it.
     */
    private ExoPlayer player;
    private TimelineEngine timelineEngine;
    private AdSyncHandler handler;

    private MaterialButton menuButton;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending segment stop, kept so a new event can cancel it; null when no stop is pending.
     */
    private Runnable stopCurrentMediaRunnable;
    /**
     * Reused between switches while the capture size stays the same; recycled in
     * ensureFrozenFrameBitmap or onDestroy.
     */
    private Bitmap frozenFrameBitmap;
    /**
     * Whether the loaded item is an image, which decides how freezeCurrentFrame captures it before
     * the next switch.
     */
    private boolean currentTrackIsImage;
    /**
     * Set when an image item is loaded and cleared once the overlay is hidden for it, which
     * enables the ready-state fallback below.
     */
    private boolean pendingImageTrack;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            pendingImageTrack = false;
            hideFrozenFrame();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Fallback for image items: when playback becomes ready while the overlay is still
            // visible, hide it 100 ms later, rechecking that the player still exists and is still
            // ready.
            if (playbackState == Player.STATE_READY && pendingImageTrack && freezeImageView.getVisibility() == View.VISIBLE) {
                uiHandler.postDelayed(() -> {
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        pendingImageTrack = false;
                        hideFrozenFrame();
                    }
                }, 100L);
            }
        }
    };

    /**
     * Posted by showMenuButton so the button disappears again after its timeout.
     */
    private final Runnable hideMenuButtonRunnable = () -> {
        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PLAYER", "onCreate called");
        // Fetched before startTimeline, which takes its Timeline from this handler.
        handler = getHandler();
        setContentView(R.layout.activity_player);
        enableImmersiveMode();
        playerView = findViewById(R.id.playerView);
        freezeImageView = findViewById(R.id.freezeImageView);

        // setupPlayer runs before startTimeline because onTimelineEvent ignores events while
        // player is null; setupMenuAccess assigns menuButton, which showMenuButton needs.
        setupPlayer();
        setupMenuAccess();
        startTimeline();

        // Back never leaves the player directly; it asks for the menu password instead.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showPasswordDialog();
            }
        });
    }

    /**
     * API 30 and later use WindowInsetsController; older versions use the legacy system UI flags.
     * Both let a swipe show the bars briefly.
     */
    private void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    protected AdSyncHandler getHandler() {
        return ((AdsApplication) getApplication()).getHandler();
    }

    private void setupMenuAccess() {
        View menuHotspot = findViewById(R.id.menuHotspot);
        menuButton = findViewById(R.id.menuButton);

        menuHotspot.setOnClickListener(v -> showMenuButton());
        menuButton.setOnClickListener(v -> showPasswordDialog());
    }

    /**
     * Shows the button for 5 seconds; removing the earlier hide first restarts that timer on every
     * tap.
     */
    private void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
        menuButton.requestFocus();
        uiHandler.removeCallbacks(hideMenuButtonRunnable);
        uiHandler.postDelayed(hideMenuButtonRunnable, 5000L);
    }

    private void showPasswordDialog() {
        // Stops the pending hide while the dialog is open; Cancel or dismissing the dialog shows
        // the button again with a new timer.
        uiHandler.removeCallbacks(hideMenuButtonRunnable);
        TextInputLayout passwordLayout = new TextInputLayout(this);
        passwordLayout.setHint("Пароль");
        passwordLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

        TextInputEditText passwordInput = new TextInputEditText(passwordLayout.getContext());
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setSingleLine(true);
        passwordLayout.addView(passwordInput);

        FrameLayout container = new FrameLayout(this);
        int horizontalPadding = dp(20);
        container.setPadding(horizontalPadding, dp(8), horizontalPadding, 0);
        container.addView(passwordLayout);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Переход в меню")
                .setView(container)
                .setNegativeButton("Отмена", (d, which) -> showMenuButton())
                .setOnCancelListener(d -> showMenuButton())
                .setPositiveButton("Перейти", null)
                .create();

        // The positive button is rebound so a wrong password keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null Editable is treated as an empty string.
            String inputPassword = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
            // The expected password is read from the home directory properties each time and must
            // match exactly.
            String expectedPassword = resolveHomeDirectory().getProperties().getMenuPassword();
            if (expectedPassword.equals(inputPassword)) {
                goToConnectionForm();
                dialog.dismiss();
            } else {
                passwordLayout.setError("Неверный пароль");
            }
        }));

        dialog.show();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
     * one, and finish() ends this activity so onDestroy releases the player and the timeline.
     */
    private void goToConnectionForm() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SHOW_CONNECTION_FORM, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the shared timeline from the rotator's current work directory and starts a new
     * engine. The observer is bound to this activity, so events arrive only while it is started.
     */
    private void startTimeline() {
        WorkDirRotator rotator = new WorkDirRotator(resolveHomeDirectory());

        Timeline timeline = handler.getTimeline();
        timeline.rebuild(rotator.getCurrentWorkDir());
        timelineEngine = new TimelineEngine(timeline);
        timelineEngine.getEventLiveData().observe(this, this::onTimelineEvent);
        timelineEngine.start();
    }

    private void setupPlayer() {
        Log.d("PLAYER", "setupPlayer called");
        // The view is not asked to keep old content; the frozen-frame overlay covers the switch
        // instead.
        playerView.setKeepContentOnPlayerReset(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);

        // Small buffers: playback starts after 250 ms of data (500 ms after a rebuffer), buffering
        // 2 to 10 seconds ahead, with time thresholds taking precedence over size.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2_000,
                        10_000,
                        250,
                        500
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setSeekParameters(SeekParameters.CLOSEST_SYNC)
                .build();

        // Muted, and the item repeats until the segment stop fires or the next event replaces it.
        player.setVolume(0f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.addListener(playerListener);
        playerView.setPlayer(player);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed before the player is released. The bitmap is detached from
        // the ImageView before it is recycled, so the view never draws a recycled bitmap.
        uiHandler.removeCallbacks(hideMenuButtonRunnable);
        cancelScheduledStop();
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
        if (frozenFrameBitmap != null) {
            freezeImageView.setImageBitmap(null);
            frozenFrameBitmap.recycle();
            frozenFrameBitmap = null;
        }
        if (timelineEngine != null) {
            timelineEngine.stop();
            timelineEngine = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("PLAYER", "onStart called");
        // After onCreate the engine already exists, so this only starts a timeline when
        // timelineEngine is null.
        if (timelineEngine == null) {
            startTimeline();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    /**
     * Uses the root_dir intent extra when it is not blank, otherwise the player-ads folder in the
     * app's files directory.
     */
    private HomeDirectory resolveHomeDirectory() {
        String rootDir = getIntent().getStringExtra("root_dir");
        if (rootDir != null && !rootDir.isBlank()) {
            return new HomeDirectory(new File(rootDir).toPath());
        }
        return new HomeDirectory(new File(getFilesDir(), "player-ads").toPath());
    }

    private void onTimelineEvent(TimelineEvent event) {
        Log.d("PLAYER", "onTimelineEvent: " + event);
        if (player == null) return;

        Playlist.Track track = event.getTrack();
        // With no track, or a missing file, the current item and its stop timer are left as they
        // are.
        if (track == null) return;

        File file = new File(track.path());
        if (!file.exists()) {
            Toast.makeText(this, "Файл не найден: " + track.path(), Toast.LENGTH_SHORT).show();
            return;
        }

        // The earlier stop is cancelled first so it cannot stop the new item, and the frame is
        // captured while the old item is still on screen.
        cancelScheduledStop();
        freezeCurrentFrame();

        // Time left in the segment, at least 1 ms: for a 15000 ms segment at offset 4000 ms this
        // gives 11000 ms; an offset past the end gives 1 ms.
        long remainingTrackTimeMs = Math.max(1L, event.getSegmentDurationMs() - event.getOffsetMs());
        MediaItem nextItem;

        Uri uri = Uri.fromFile(file);
        boolean nextTrackIsImage = isImageFile(track.path());
        long startPositionMs;
        // Images start at 0 and last only the remaining time; videos start at the event offset and
        // loop under REPEAT_MODE_ONE until the stop fires.
        if (nextTrackIsImage) {
            pendingImageTrack = true;
            startPositionMs = 0;
            nextItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setImageDurationMs(remainingTrackTimeMs)
                    .build();
        } else {
            pendingImageTrack = false;
            startPositionMs = event.getOffsetMs();
            nextItem = new MediaItem.Builder()
                    .setUri(uri)
                    .build();
        }

        player.setMediaItem(nextItem, startPositionMs);
        player.prepare();
        player.play();
        // Updated after loading so the next switch captures this item the right way.
        currentTrackIsImage = nextTrackIsImage;
        scheduleSegmentStop(remainingTrackTimeMs);

        Log.d("PLAYER", "Switch to " + track.path());
    }

    /**
     * The runnable clears its own reference once it has stopped the player, so cancelScheduledStop
     * has nothing left to remove.
     */
    private void scheduleSegmentStop(long remainingTrackTimeMs) {
        stopCurrentMediaRunnable = () -> {
            if (player != null) {
                player.stop();
            }
            stopCurrentMediaRunnable = null;
        };
        uiHandler.postDelayed(stopCurrentMediaRunnable, remainingTrackTimeMs);
    }

    private void cancelScheduledStop() {
        if (stopCurrentMediaRunnable != null) {
            uiHandler.removeCallbacks(stopCurrentMediaRunnable);
            stopCurrentMediaRunnable = null;
        }
    }

    /**
     * With no item loaded there is no frame to keep, so the overlay is hidden.
     */
    private void freezeCurrentFrame() {
        if (player.getCurrentMediaItem() == null) {
            hideFrozenFrame();
            return;
        }
        if (currentTrackIsImage) {
            freezePlayerViewFrame();
        } else {
            freezeTextureViewFrame();
        }
    }

    /**
     * Image items are captured by drawing the whole PlayerView onto a black background; a view
     * that is not laid out yet gets no overlay.
     */
    private void freezePlayerViewFrame() {
        if (playerView.getWidth() <= 0 || playerView.getHeight() <= 0) {
            hideFrozenFrame();
            return;
        }

        ensureFrozenFrameBitmap(playerView.getWidth(), playerView.getHeight());
        Canvas canvas = new Canvas(frozenFrameBitmap);
        canvas.drawColor(Color.BLACK);
        playerView.draw(canvas);
        freezeImageView.setImageBitmap(frozenFrameBitmap);
        freezeImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Video frames can only be copied from an available TextureView with a non-zero size; any
     * other surface leaves the overlay hidden.
     */
    private void freezeTextureViewFrame() {
        View surfaceView = playerView.getVideoSurfaceView();
        if (!(surfaceView instanceof TextureView) || !((TextureView) surfaceView).isAvailable()
                || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            hideFrozenFrame();
            return;
        }

        TextureView textureView = (TextureView) surfaceView;
        ensureFrozenFrameBitmap(textureView.getWidth(), textureView.getHeight());
        // getBitmap copies the frame into the existing bitmap, which ensureFrozenFrameBitmap sized
        // to match the view.
        frozenFrameBitmap = textureView.getBitmap(frozenFrameBitmap);
        freezeImageView.setImageBitmap(frozenFrameBitmap);
        freezeImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the bitmap when it is unrecycled and the same size; otherwise detaches and recycles it
     * and allocates ARGB_8888, for example 1920 by 1080 times 4 bytes, about 8.3 MB.
     */
    private void ensureFrozenFrameBitmap(int width, int height) {
        if (frozenFrameBitmap != null
                && !frozenFrameBitmap.isRecycled()
                && frozenFrameBitmap.getWidth() == width && frozenFrameBitmap.getHeight() == height) {
            return;
        }

        if (frozenFrameBitmap != null) {
            freezeImageView.setImageBitmap(null);
            frozenFrameBitmap.recycle();
        }

        frozenFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Null-checked because the player listener can call this.
     */
    private void hideFrozenFrame() {
        if (freezeImageView != null) {
            freezeImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The extension check ignores case, and every other extension is played as video.
     */
    private boolean isImageFile(String path) {
        String lowerCasePath = path.toLowerCase();
        return lowerCasePath.endsWith(".jpg")
                || lowerCasePath.endsWith(".jpeg")
                || lowerCasePath.endsWith(".png")
                || lowerCasePath.endsWith(".webp")
                || lowerCasePath.endsWith(".bmp")
                || lowerCasePath.endsWith(".gif");
    }

    /**
     * Converts dp to pixels and rounds: at density 2.0, dp(20) returns 40.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
