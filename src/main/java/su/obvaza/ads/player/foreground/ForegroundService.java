/*
 * Keeps the exchange running in a foreground service. The first start command shows a
 * notification, takes the exchange service from the application's handler and starts it on a
 * worker thread, with timeline::rebuild passed through afterSync. Later start commands are skipped
 * while that service or thread is present, and onDestroy clears both so that a new start can begin
 * again.
 */
package su.obvaza.ads.player.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import su.obvaza.ads.player.AdsApplication;
import su.obvaza.ads.player.connect.AdSyncHandler;
import su.obvaza.adsync.app.service.ExchangeService;

public class ForegroundService extends Service {

    private ExchangeService exchangeService;
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null exchangeService alone blocks a restart, even after the worker thread has
        // ended.
        if (exchangeService != null || (worker != null && worker.isAlive())) {
            Log.d("EXCHANGE", "Already running");
            return START_STICKY;
        }
        startForeground(1, createNotification());
        AdSyncHandler handler = getHandler();
        exchangeService = handler.getExchangeService();
        worker = new Thread(() -> {
            try {
                exchangeService.afterSync(handler.getTimeline()::rebuild).start();
            } catch (Exception e) {
                Log.e("EXCHANGE", "Error during start exchange command");
                // A failed start stops the service, and its onDestroy then clears both fields.
                stopSelf();
            }
        });
        worker.start();
        return START_STICKY;
    }

    protected AdSyncHandler getHandler() {
        return ((AdsApplication) getApplication()).getHandler();
    }

    private Notification createNotification() {
        // Creating a channel that already exists does nothing, so this can run on every start.
        NotificationChannel channel = new NotificationChannel("sync_channel", "Synchronize", NotificationManager.IMPORTANCE_DEFAULT);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new NotificationCompat.Builder(this, "sync_channel")
                .setContentTitle("Синхронизация")
                .setContentText("Синхронизация")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exchangeService = null;
        worker = null;
    }
}
