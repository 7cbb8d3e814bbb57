/*
 * Drives the connection screen. It fills the host, port, password and name fields from the stored
 * DsProperties, keeps the connect button enabled only while all four are non-empty, and on click
 * validates them and calls the shared AdSyncHandler on a background thread. A successful connect,
 * or an already stored device id once overlay drawing is allowed, starts the foreground service
 * and PlayerActivity and then finishes this activity. Failures come back on the UI thread and show
 * a banner. A settings dialog edits the sync port and restarts the exchange service when the port
 * changes.
 */
package su.obvaza.ads.player;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.jbock.util.Either;

import su.obvaza.ads.player.connect.AdSyncHandler;
import su.obvaza.ads.player.foreground.ForegroundService;
import su.obvaza.ads.player.util.ViewUtils;
import su.obvaza.ads.player.validaton.SimpleTextWatcher;
import su.obvaza.ads.player.validaton.ValidationResult;
import su.obvaza.adsync.app.model.DsProperties;
import su.obvaza.adsync.app.service.ExchangeService;

public class MainActivity extends AppCompatActivity {
  /**
   * Boolean intent extra; when true, onCreate hides the name field and skips starting the player
   * automatically, so the form stays on screen.
   */
  public static final String EXTRA_SHOW_CONNECTION_FORM = "show_connection_form";
  /**
   * Shared instance from AdsApplication, assigned in onCreate before any other method reads the
   * stored properties through it.
   */
  private AdSyncHandler handler;
  private LinearLayout errorBanner;
  private ImageButton settingsButton;
  private MaterialButton connectButton;
  private TextInputLayout nameInputLayout;
  private TextInputLayout hostInputLayout;
  private TextInputLayout portInputLayout;
  private TextInputLayout passwordInputLayout;
  private TextInputEditText nameInput;
  private TextInputEditText hostInput;
  private TextInputEditText portInput;
  private TextInputEditText passwordInput;
  private TextView errorText;
  private TextView exchangeStateValue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestNotificationPermissionIfNeeded();
    ViewUtils.initBC();
    setContentView(R.layout.activity_main);
    // Must run before fillSavedValues and updateExchangeState, because both read through handler.
    handler = getHandler();
    bindViews();
    // The fields are filled before setupInputWatchers attaches the watchers, so the saved values
    // are not treated as edits; the explicit updateConnectButtonState call then sets the first
    // enabled state.
    fillSavedValues();
    setupInputWatchers();
    updateConnectButtonState();
    updateExchangeState();
    // Three start paths: the form was explicitly requested, or overlay permission is already
    // granted so a configured device goes straight to the player, or the overlay settings screen
    // is opened and onActivityResult repeats the check.
    if (getIntent().getBooleanExtra(EXTRA_SHOW_CONNECTION_FORM, false)) {
      nameInputLayout.setVisibility(View.GONE);
    } else if (Settings.canDrawOverlays(this)) {
      startPlayerIfConfigured();
    } else {
      requestOverlayPermission();
    }

    connectButton.setOnClickListener(v -> {
      hideError();
      // validateInputs has already marked each bad field; the banner adds a general message.
      if (!validateInputs()) {
        showError("Ошибка ввода");
        return;
      }
      // Disabled to block repeated clicks while the background connect runs; every outcome in
      // connect enables it again on the UI thread.
      connectButton.setEnabled(false);
      connect(
          handler.getHomeDirectory().getProperties().getDeviceId(),
          textOf(hostInput),
          textOf(portInput),
          textOf(passwordInput),
          textOf(nameInput)
      );
    });

    settingsButton.setOnClickListener(v -> openSyncPortDialog());
  }

  /**
   * Protected so a subclass can supply its own handler; the cast requires the application class to
   * be AdsApplication.
   */
  protected AdSyncHandler getHandler() {
    return ((AdsApplication) getApplication()).getHandler();
  }

  private void bindViews() {
    hostInputLayout = findViewById(R.id.hostInputLayout);
    portInputLayout = findViewById(R.id.portInputLayout);
    passwordInputLayout = findViewById(R.id.passwordInputLayout);
    nameInputLayout = findViewById(R.id.nameInputLayout);
    hostInput = findViewById(R.id.hostInput);
    portInput = findViewById(R.id.portInput);
    passwordInput = findViewById(R.id.passwordInput);
    nameInput = findViewById(R.id.nameInput);
    errorBanner = findViewById(R.id.errorBanner);
    errorText = findViewById(R.id.errorText);
    connectButton = findViewById(R.id.connectBtn);
    exchangeStateValue = findViewById(R.id.exchangeStateValue);
    settingsButton = findViewById(R.id.settingsButton);
  }

  private void fillSavedValues() {
    DsProperties properties = handler.getHomeDirectory().getProperties();
    hostInput.setText(properties.getCsHost());
    portInput.setText(properties.getRestPort());
    passwordInput.setText(properties.getMenuPassword());
    nameInput.setText(properties.getName());
  }

  private void setupInputWatchers() {
    // One watcher shared by all four fields: any edit clears every field error and the banner,
    // then recomputes the button state, so errors from the last validation disappear as soon as
    // the user types.
    SimpleTextWatcher watcher = new SimpleTextWatcher(() -> {
      hostInputLayout.setError(null);
      portInputLayout.setError(null);
      passwordInputLayout.setError(null);
      nameInputLayout.setError(null);
      hideError();
      updateConnectButtonState();
    });
    hostInput.addTextChangedListener(watcher);
    portInput.addTextChangedListener(watcher);
    passwordInput.addTextChangedListener(watcher);
    nameInput.addTextChangedListener(watcher);
  }

  /**
   * Checks only that the trimmed text is non-empty; format rules such as a valid port are left to
   * validateInputs at click time, so the button can be enabled while the port later fails.
   */
  private void updateConnectButtonState() {
    connectButton.setEnabled(
        !textOf(hostInput).isEmpty()
            && !textOf(portInput).isEmpty()
            && !textOf(passwordInput).isEmpty()
            && !textOf(nameInput).isEmpty());
  }

  /**
   * Every validator runs and sets its error even after an earlier one fails, so all bad fields are
   * marked at once; the result is true only when all four pass.
   */
  private boolean validateInputs() {
    ValidationResult hostValidation = ViewUtils.validateRequiredField(textOf(hostInput));
    hostInputLayout.setError(hostValidation.error());
    ValidationResult passwordValidation = ViewUtils.validateRequiredField(textOf(passwordInput));
    passwordInputLayout.setError(passwordValidation.error());
    ValidationResult portValidation = ViewUtils.validatePort(textOf(portInput));
    portInputLayout.setError(portValidation.error());
    ValidationResult nameValidation = ViewUtils.validateRequiredField(textOf(nameInput));
    nameInputLayout.setError(nameValidation.error());
    return hostValidation.result()
        && passwordValidation.result()
        && portValidation.result()
        && nameValidation.result();
  }

  /**
   * Starts ForegroundService before PlayerActivity, passes the home root directory path as the
   * root_dir extra, then finishes this activity so back navigation does not return to the form.
   */
  private void startStreamAndPlay() {
    Log.d("MAIN", "startStreamAndPlay called");
    ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
    Intent intent = new Intent(this, PlayerActivity.class);
    intent.putExtra("root_dir",
        handler.getHomeDirectory().getRootDir().toString());
    Log.d("MAIN", "Starting PlayerActivity");
    startActivity(intent);
    finish();
  }

  private void requestOverlayPermission() {
    // When the check does not report granted, opens the system overlay settings page for this
    // package; request code 101 is the one onActivityResult matches.
    if (ContextCompat.checkSelfPermission(this,
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
      startActivityForResult(intent, 101);
    }
  }

  private void requestNotificationPermissionIfNeeded() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
    // skip the request entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(
            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
            100
        );
      }
    }
  }

  private void startPlayerIfConfigured() {
    // A non-null device id in the stored properties counts as configured; null leaves the user on
    // the form.
    String deviceId = handler.getHomeDirectory().getProperties().getDeviceId();
    Log.d("MAIN", "Device ID: " + deviceId);
    if (deviceId != null) {
      Log.d("MAIN", "Starting stream and play");
      startStreamAndPlay();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the overlay request is handled; the result code is ignored and the permission is
    // checked again with canDrawOverlays.
    if (requestCode == 101) {
      if (Settings.canDrawOverlays(this)) {
        startPlayerIfConfigured();
      }
    }
  }

  private void connect(String deviceId, String host, String port, String password, String name) {
    // Runs handler.connect off the UI thread; every view update is posted back with runOnUiThread,
    // because views may only be touched on the UI thread.
    new Thread(() -> {
      try {
        // The left side of Either carries a ConnectionError for a refused connection, the right
        // side any value for success; thrown exceptions are handled in the catch below.
        Either<ExchangeService.ConnectionError, ?> result = handler.connect(deviceId, host, port, password, name);
        runOnUiThread(() -> {
          connectButton.setEnabled(true);
          if (result.isRight()) {
            startStreamAndPlay();
            nameInputLayout.setVisibility(View.GONE);
          } else {
            // getLeft gives an Optional; an empty one becomes null, which connectionErrorMessage
            // maps to the generic server error.
            ExchangeService.ConnectionError error = result.getLeft().orElse(null);
            showError(connectionErrorMessage(error));
            nameInputLayout.setVisibility(View.VISIBLE);
          }
        });
      } catch (Exception e) {
        // Any exception thrown by connect shows the generic server error and makes the name field
        // visible again so it can be re-entered.
        runOnUiThread(() -> {
          connectButton.setEnabled(true);
          showError("Ошибка сервера");
          nameInputLayout.setVisibility(View.VISIBLE);
        });
      }
    }).start();
  }

  /**
   * Only the LicenceLimit variant gets its own message; every other error, null included, falls
   * back to the generic one.
   */
  private String connectionErrorMessage(ExchangeService.ConnectionError error) {
    if (error instanceof ExchangeService.ConnectionError.LicenceLimit) {
      return "Превышен лимит лицензий";
    }
    return "Ошибка сервера";
  }

  private void showError(String message) {
    errorText.setText(message);
    errorBanner.setVisibility(View.VISIBLE);
  }

  private void hideError() {
    errorBanner.setVisibility(View.GONE);
  }

  private void openSyncPortDialog() {
    TextInputLayout portField = new TextInputLayout(this);
    portField.setHint("Sync-порт");
    portField.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

    // This local portInput shadows the field of the same name, so the dialog edits only its own
    // input, prefilled with the stored sync port.
    TextInputEditText portInput = new TextInputEditText(portField.getContext());
    portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    portInput.setSingleLine(true);
    portInput.setText(handler.getHomeDirectory().getProperties().getSyncPort());
    portField.addView(portInput);

    FrameLayout container = new FrameLayout(this);
    // Container padding is 20 dp on the left and right, 8 dp on top and none at the bottom.
    int padding = dp(20);
    container.setPadding(padding, dp(8), padding, 0);
    container.addView(portField);

    AlertDialog dialog = new MaterialAlertDialogBuilder(this)
        .setTitle("Настройки синхронизации")
        .setView(container)
        .setNegativeButton("Отмена", (dialogInterface, which) -> {
        })
        .setPositiveButton("Сохранить", null)
        .create();

    // Own click handler so the dialog stays open when the port is invalid
    dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      // Trimmed like textOf, and a null Editable becomes an empty string before validation.
      String value = portInput.getText() == null ? "" : portInput.getText().toString().trim();
      ValidationResult validation = ViewUtils.validatePort(value);
      if (!validation.result()) {
        portField.setError(validation.error());
        return;
      }

      // Only a changed value is saved and restarts the exchange service; saving the same port just
      // closes the dialog.
      if (!value.equals(handler.getHomeDirectory().getProperties().getSyncPort())) {
        handler.getHomeDirectory().getProperties().setSyncPort(value);
        handler.getExchangeService().restart();
      }
      dialog.dismiss();
    }));

    dialog.show();
  }

  /**
   * Converts density-independent pixels to pixels, rounded to the nearest integer: 20 dp at
   * density 2.0 gives 40, and at density 1.5 gives 30.
   */
  private int dp(int dp) {
    float density = getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }

  private String textOf(TextInputEditText editText) {
    // Null-safe and trimmed, so surrounding whitespace never counts as input for the button state,
    // the validation or connect.
    return editText.getText() == null ? "" : editText.getText().toString().trim();
  }

  private void updateExchangeState() {
    // Called only from onCreate, so the label shows the exchange state at creation time; any state
    // other than the three named ones falls to the default text.
    switch (handler.getExchangeState()) {
      case ACTIVE -> {
        exchangeStateValue.setText("Установлено подключение");
        exchangeStateValue.setTextColor(0xFF4CAF50);
      }
      case REJECTED -> {
        exchangeStateValue.setText("Сервер отклонил подключение");
        exchangeStateValue.setTextColor(0xFFF44336);
      }
      case WAITING -> {
        exchangeStateValue.setText("Поиск сервера");
        exchangeStateValue.setTextColor(0xFFFF9800);
      }
      default -> {
        exchangeStateValue.setText("Обмен отключен");
        exchangeStateValue.setTextColor(0xFFF44336);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
