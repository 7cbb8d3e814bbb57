/*
 * Starts the player activity when the device finishes booting, but only if a device ID is already
 * stored in the shared handler's home directory properties; any other broadcast action is ignored.
 */
package su.obvaza.ads.player.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import su.obvaza.ads.player.AdsApplication;
import su.obvaza.ads.player.MainActivity;
import su.obvaza.ads.player.connect.AdSyncHandler;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed action is handled; anything else returns without work.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        
        Log.d("BOOT", "Boot completed, starting player");
        
        try {
            // Get AdSyncHandler to check device ID
            AdsApplication application = (AdsApplication) context.getApplicationContext();
            AdSyncHandler handler = application.getHandler();
            String deviceId = handler.getHomeDirectory().getProperties().getDeviceId();
            
            Log.d("BOOT", "Device ID: " + deviceId);
            
            // A null ID stops here, so the player only launches at boot on a device that already
            // has an ID.
            if (deviceId == null) {
                Log.d("BOOT", "No device ID configured, not starting player");
                return;
            }
            
            // Start MainActivity immediately
            Log.d("BOOT", "Starting MainActivity immediately");
            Intent mainIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity instead of stacking another.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // false skips the connection form, and root_dir carries the home directory path as a
            // string.
            mainIntent.putExtra(MainActivity.EXTRA_SHOW_CONNECTION_FORM, false);
            mainIntent.putExtra("root_dir", handler.getHomeDirectory().getRootDir().toString());
            context.startActivity(mainIntent);
            
        } catch (Exception e) {
            // Failures, such as the application context not being an AdsApplication, are logged
            // instead of being thrown out of onReceive.
            Log.e("BOOT", "Error starting player", e);
        }
    }
}
